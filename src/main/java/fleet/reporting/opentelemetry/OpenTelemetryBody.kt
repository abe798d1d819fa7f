/*
 * Sets up telemetry inside a synthetic span, starts a root span at the earliest start among the
 * given spans and that setup span, then runs the caller's block within the channel-to-span
 * processing, handing it the session manager returned by setup. Telemetry is shut down after the
 * block returns or throws, and any throwable is rethrown.
 */
package fleet.reporting.opentelemetry

import fleet.tracing.DynamicTraceRecording
import fleet.tracing.tracer
import fleet.util.async.Consumed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import java.util.concurrent.TimeUnit

internal suspend fun CoroutineScope.openTelemetryBody(
  initialSpans: List<SyntheticSpanInfo>,
  serviceName: String,
  send: SendChannel<ChanSpanEvent>,
  receive: ReceiveChannel<ChanSpanEvent>,
  serviceVersion: String,
  runtimeInfo: Map<String, String>,
  cc: suspend (DynamicTraceRecording) -> Consumed,
): Consumed {
  val (fahrplanSessionManager, telemetrySpan) = syntheticSpan("setupTelemetry") {
    setupTelemetryCall(serviceName, serviceVersion, runtimeInfo)
  }

  val initialSpansWithSetupTelemetry = initialSpans + telemetrySpan

  // Telemetry is shut down on both the failure and the success path.
  return try {
    // The setup span is always appended, so minOf never sees an empty list; starts of 1000, 1200
    // and 1100 ms give 1000.
    val startTimeMs = initialSpansWithSetupTelemetry.minOf { it.startTimestampMs }

    val rootSpan = tracer.spanBuilder(serviceName)
      .setStartTimestamp(startTimeMs, TimeUnit.MILLISECONDS)
      .startSpan()

    withChanSpansToOtelProcessing(send, receive, rootSpan, initialSpansWithSetupTelemetry) {
      cc(fahrplanSessionManager)
    }
  }
  catch (t: Throwable) {
    shutdownTelemetry()
    throw t
  }.also {
    shutdownTelemetry()
  }
}
