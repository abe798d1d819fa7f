/*
 * Passes its three arguments to setupTelemetry and returns the session manager it gives back,
 * unchanged.
 */
package fleet.reporting.opentelemetry

import fleet.reporting.opentelemetry.exporters.fahrplan.FahrplanSessionManager

internal suspend fun setupTelemetryCall(
    serviceName: String,
    serviceVersion: String,
    runtimeInfo: Map<String, String>
): FahrplanSessionManager {
  return setupTelemetry(serviceName, serviceVersion, runtimeInfo)
}
