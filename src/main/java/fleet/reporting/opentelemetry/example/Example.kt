/*
 * Demo run: a synthetic warm-up span and a loadConfig ChanSpan are made before telemetry exists;
 * then, inside withOpenTelemetry, a recording captures ChanSpans with each status plus a span made
 * directly on the tracer, and the trace file is printed.
 */
package fleet.reporting.opentelemetry.example

import fleet.reporting.opentelemetry.ChanSpan
import fleet.reporting.opentelemetry.ChanSpanEvent
import fleet.reporting.opentelemetry.syntheticSpan
import fleet.reporting.opentelemetry.withOpenTelemetry
import fleet.tracing.runtime.SpanInfo
import fleet.tracing.runtime.SpanStatus
import fleet.tracing.tracer
import io.opentelemetry.api.common.AttributeKey
import java.nio.file.Path
import kotlin.io.path.readText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

fun main() = runBlocking {
  val channel = Channel<ChanSpanEvent>(Channel.UNLIMITED)
  val root = ChanSpan(channel)
  // Millisecond clock scaled to nanoseconds, e.g. 1_500 ms becomes 1_500_000_000 ns.
  val nowNano = { System.currentTimeMillis() * 1_000_000 }
  val (_, warmUp) = syntheticSpan("warmUp") { Thread.sleep(5) }
  // The unlimited channel holds this event until it is read during withOpenTelemetry.
  root.startChild(SpanInfo("loadConfig", startTimestampNano = nowNano())).complete(SpanStatus.Success, nowNano())

  val file = withOpenTelemetry("example-service", "1.0", mapOf("os" to "linux"), listOf(warmUp), channel) { recording ->
    recording.start(Path.of("target/trace.json"))
    val work = root.startChild(SpanInfo("work", isScope = true))
    work.startChild(SpanInfo("download")).complete(SpanStatus.Cancelled, null)
    work.startChild(SpanInfo("parse")).complete(SpanStatus.Failed(IllegalStateException("bad input")), null)
    work.complete(SpanStatus.Success, null)
    tracer.spanBuilder("report").setAttribute(AttributeKey.stringArrayKey("tags"), listOf("a", "b")).startSpan().end()
    yield() // lets the span processing catch up
    recording.stop()
  }
  // stop returns a nullable path, hence the assertion.
  println(file!!.readText())
}
