/*
 * End-to-end tests of withOpenTelemetry that parse the written trace file. The first checks the
 * order, statuses and parent links of ChanSpans under the service root span; the second checks
 * that a failing body rethrows, that nothing reaches a recording after shutdown, and that a new
 * run records again.
 */
package fleet.reporting.opentelemetry

import fleet.reporting.opentelemetry.exporters.fahrplan.FahrplanSessionManager
import fleet.tracing.DynamicTraceRecording
import fleet.tracing.runtime.SpanInfo
import fleet.tracing.runtime.SpanStatus
import fleet.tracing.tracer
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.test.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.json.*
import org.junit.jupiter.api.io.TempDir

class OpenTelemetryTest {
  @TempDir
  lateinit var dir: Path

  private fun Path.events() = Json.parseToJsonElement(readText()).jsonArray.map { it.jsonObject }
  private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content
  /**
   * Keeps the text after the last dot of the type discriminator, so a qualified name ending in
   * EndSpan.Status.Failed yields Failed.
   */
  private fun JsonObject.kind() = str("type")!!.substringAfterLast('.')

  @Test
  fun `chan spans reach the trace file under the service root span`() = runBlocking {
    val channel = Channel<ChanSpanEvent>(Channel.UNLIMITED)
    val root = ChanSpan(channel)
    val events = withOpenTelemetry("svc", "1", mapOf(), listOf(), channel) { recording ->
      val early = tracer.spanBuilder("early").startSpan()
      recording.start(dir.resolve("t.json"))
      val a = root.startChild(SpanInfo("a"))
      a.startChild(SpanInfo("b")).complete(SpanStatus.Cancelled, null)
      a.complete(SpanStatus.Failed(Exception("boom")), null)
      root.startChild(SpanInfo("c")).complete(SpanStatus.Success, null)
      early.end() // its start was never recorded, so its end is left out
      yield()
      recording.stop()
    }!!.events()

    val described = events.map {
      val status = it["status"]?.jsonObject
      // One line per event, e.g. an end with a failure gives EndSpan Failed
      // ERROR:java.lang.Exception: boom.
      listOfNotNull(it.kind(), it.str("name"), status?.kind(), status?.str("error")).joinToString(" ")
    }
    assertEquals(listOf("RecordingStart", "StartSpan svc", "StartSpan a", "StartSpan b", "EndSpan Cancelled",
                        "EndSpan Failed ERROR:java.lang.Exception: boom", "StartSpan c", "EndSpan Success",
                        "RecordingEnd"), described)
    val starts = events.filter { it.kind() == "StartSpan" }.associateBy { it.str("name") }
    // Each ChanSpan's parentId is its parent's id, with the top-level ChanSpan a under the service
    // root svc.
    assertEquals(starts["svc"]!!.str("id"), starts["a"]!!.str("parentId"))
    assertEquals(starts["a"]!!.str("id"), starts["b"]!!.str("parentId"))
    // The root, reported late as a parent, is written at the recording's earliest time.
    assertEquals(events[0].str("ts"), starts["svc"]!!.str("ts"))
    assertTrue(starts["svc"]!!.str("ts")!!.toLong() > 0)
  }

  @Test
  fun `a failing body rethrows, shuts telemetry down and a later run works`() = runBlocking {
    var failed: DynamicTraceRecording? = null
    val error = assertFailsWith<IllegalStateException> {
      // The recording is kept so that it can be used after telemetry has shut down.
      withOpenTelemetry("svc", "1", mapOf(), listOf(), Channel(Channel.UNLIMITED)) { failed = it; error("boom") }
    }
    assertEquals("boom", error.message)
    failed!!.start(dir.resolve("dead.json"))
    tracer.spanBuilder("late").startSpan().end()
    assertEquals(2, failed.stop()!!.events().size) // no span reaches a shut down telemetry

    val file = withOpenTelemetry("svc", "1", mapOf(), listOf(), Channel(Channel.UNLIMITED)) {
      it.start(dir.resolve("t.json"))
      tracer.spanBuilder("x").startSpan().end()
      it.stop()
    }
    // Two more events than the shut-down recording above, coming from span x.
    assertEquals(4, file!!.events().size)
    // A manager with no started recording returns null from stop.
    assertNull(FahrplanSessionManager().stop())
  }
}
