/*
 * Installs an OpenTelemetry SDK as the global instance and runs a body under it. setupTelemetry
 * puts the service name, version and runtime info on the resource and adds a processor that hands
 * every span, at start and at end, to the returned FahrplanSessionManager; shutdownTelemetry
 * closes that SDK. withOpenTelemetry passes one channel as both the sending and the receiving
 * side.
 */
package fleet.reporting.opentelemetry

import fleet.reporting.opentelemetry.exporters.fahrplan.FahrplanSessionManager
import fleet.tracing.DynamicTraceRecording
import fleet.tracing.openTelemetry
import fleet.util.async.Consumed
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.context.Context
import io.opentelemetry.sdk.OpenTelemetrySdk
import io.opentelemetry.sdk.resources.Resource
import io.opentelemetry.sdk.trace.ReadWriteSpan
import io.opentelemetry.sdk.trace.ReadableSpan
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.SpanProcessor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope

/**
 * Runs [body] under OpenTelemetry with a root span named [serviceName]; [channel]'s span events
 * (see [ChanSpan]) become spans under it. Returns the body's result.
 */
suspend fun <T> withOpenTelemetry(
  serviceName: String,
  serviceVersion: String,
  runtimeInfo: Map<String, String>,
  initialSpans: List<SyntheticSpanInfo>,
  channel: Channel<ChanSpanEvent>,
  body: suspend (DynamicTraceRecording) -> T,
): T = coroutineScope {
  val result = CompletableDeferred<T>()
  openTelemetryBody(initialSpans, serviceName, channel, channel, serviceVersion, runtimeInfo) {
    // The callback must return Consumed, so the body's result travels out through the deferred
    // that is awaited below.
    result.complete(body(it))
    Consumed()
  }
  result.await()
}

internal fun setupTelemetry(
  serviceName: String,
  serviceVersion: String,
  runtimeInfo: Map<String, String>,
): FahrplanSessionManager {
  val manager = FahrplanSessionManager()
  val resource = Attributes.builder().put("service.name", serviceName).put("service.version", serviceVersion)
  // These entries are added after the service keys, so a runtime key such as service.name replaces
  // that value.
  runtimeInfo.forEach { (k, v) -> resource.put(k, v) }
  val processor = object : SpanProcessor {
    override fun onStart(parentContext: Context, span: ReadWriteSpan) = arrived(span)
    override fun isStartRequired() = true
    override fun onEnd(span: ReadableSpan) = arrived(span)
    override fun isEndRequired() = true

    // spansArrived keeps plain maps, so calls are serialised.
    fun arrived(span: ReadableSpan) = synchronized(manager) { manager.spansArrived(listOf(span.toSpanData())) }
  }
  // tracer reads this global on each use, so spans started through tracer from here on go through
  // the processor above.
  openTelemetry = OpenTelemetrySdk.builder().setTracerProvider(
    SdkTracerProvider.builder().setResource(Resource.create(resource.build())).addSpanProcessor(processor).build()
  ).build()
  return manager
}

internal fun shutdownTelemetry() {
  (openTelemetry as? OpenTelemetrySdk)?.close()
}
