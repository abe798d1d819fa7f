package fleet.tracing

import io.opentelemetry.api.OpenTelemetry
import io.opentelemetry.api.trace.Tracer
import java.nio.file.Path

interface DynamicTraceRecording {
  suspend fun start(output: Path)
  suspend fun stop(): Path?
}

// Set by setupTelemetry; tracer reads it at each use.
@Volatile
var openTelemetry: OpenTelemetry = OpenTelemetry.noop()

/**
 * A tracer taken before setupTelemetry stays on the noop instance.
 */
val tracer: Tracer get() = openTelemetry.getTracer("fleet")
