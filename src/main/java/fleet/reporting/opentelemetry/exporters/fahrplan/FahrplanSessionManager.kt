/*
 * Records spans into an in-memory session and, when stopped, writes them to a file as a JSON array
 * of events. start installs a new RecordingSession with an incremented id. spansArrived is fed
 * span snapshots: it tracks unfinished spans in activeSpans and appends start and end events to
 * the current session. stop detaches the session and serializes its events between a
 * recording-start and a recording-end event. Unreported ancestors of a span are emitted first,
 * with NO_TS timestamps that writeEvent replaces with the earliest real timestamp.
 */
package fleet.reporting.opentelemetry.exporters.fahrplan

import fleet.multiplatform.shims.AtomicRef
import fleet.reporting.shared.fahrplan.FahrplanEvent
import fleet.reporting.shared.fahrplan.FahrplanEvent.EndSpan.Status
import fleet.tracing.DynamicTraceRecording
import fleet.tracing.runtime.SCOPE_KEY
import fleet.tracing.runtime.THREAD_ID_KEY
import fleet.util.encodeToByteArrayUtf8
import fleet.util.incrementAndGet
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.serialization.defaultJson
import io.opentelemetry.api.trace.SpanId
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.sdk.trace.data.SpanData
import java.io.OutputStream
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.path.outputStream
import kotlinx.serialization.json.encodeToStream

class FahrplanSessionManager : DynamicTraceRecording {
  // Marks span starts without a known timestamp; they are written with the recording's min time
  private val NO_TS = -1L

  private val logger: KLogger = KLoggers.logger(FahrplanSessionManager::class)

  /**
   * Holds the session being recorded, or null when nothing is recording; stop swaps it to null, so
   * later spans only update activeSpans.
   */
  private val currentSession = AtomicRef<RecordingSession?>(null)
  private val idGen = AtomicRef(0L)

  /**
   * Unfinished spans by id, kept whether or not a session runs, so a parent started before start
   * can still be looked up and reported.
   */
  private val activeSpans = mutableMapOf<String, SpanData>()

  override suspend fun start(output: Path) {
    currentSession.set(RecordingSession(idGen.incrementAndGet().toString(), output))
  }

  override suspend fun stop(): Path? {
    val session = currentSession.getAndSet(null)

    return session?.let {
      val events = session.events.toList()
      // Placeholder starts are excluded so minTime is a real timestamp; e.g. events with ts -1,
      // 500 and 300 give minTime 300, and the -1 start is written as 300. With no events both
      // bounds are 0.
      val minTime = events.filter { it.ts != NO_TS }.minOfOrNull { it.ts } ?: 0
      val maxTime = events.maxOfOrNull { it.ts } ?: 0

      logger.info { "trace recording started, output: ${session.outputPath}" }

      session.outputPath.outputStream(
        StandardOpenOption.CREATE,
        StandardOpenOption.TRUNCATE_EXISTING,
        StandardOpenOption.WRITE
      ).use {
        // The recording-start event is followed by a comma, and so is each event, so the
        // recording-end event closes the list and no comma ever directly precedes "]".
        it.write("[".encodeToByteArrayUtf8())
        it.writeEvent(FahrplanEvent.RecordingStart(session.recordingId, minTime), minTime)
        it.write(",".encodeToByteArrayUtf8())
        events.forEach { event ->
          it.writeEvent(event, minTime)
          it.write(",".encodeToByteArrayUtf8())
        }

        it.writeEvent(FahrplanEvent.RecordingEnd(session.recordingId, maxTime), minTime)
        it.write("]".encodeToByteArrayUtf8())
      }

      logger.info("trace recording stopped, output: ${session.outputPath}")

      return session.outputPath
    }
  }

  private fun OutputStream.writeEvent(event: FahrplanEvent, minTime: Long) = defaultJson.encodeToStream(
    FahrplanEvent.serializer(),
    (if (event.ts == NO_TS) {
      when (event) {
        is FahrplanEvent.StartSpan -> event.copy(ts = minTime)
        else -> event
      }
    } else event),
    this
  )

  fun spansArrived(spans: Collection<SpanData>) {
    val session = currentSession.get()
    spans.forEach { span ->
      if (span.hasEnded()) {
        activeSpans.remove(span.spanId)
        // Ends are skipped for spans whose start this session never emitted, so the output never
        // holds an end without its start.
        if (session != null && session.reportedSpanStarts.contains(span.spanId)) {
          reportSpanEnd(session, span)
        }
      }
      else {
        activeSpans[span.spanId] = span

        if (session != null) reportSpanStartAndParents(span, session)
      }
    }
  }

  private fun reportSpanEnd(session: RecordingSession, span: SpanData) {
    session.events.addLast(FahrplanEvent.EndSpan(
      span.spanId, span.endEpochNanos,
      when (span.status.statusCode) {
        // The failure text is the code name plus the description, e.g. "ERROR:timeout".
        StatusCode.ERROR -> Status.Failed(span.status.statusCode.toString() + ":" + span.status.description)
        // An OK status described exactly as "Cancelled" maps to Cancelled; unset and any other
        // code count as Success.
        StatusCode.OK -> if (span.status.description == "Cancelled") Status.Cancelled else Status.Success
        else -> Status.Success
      }))
  }

  private fun reportSpanStartAndParents(span: SpanData, session: RecordingSession, isParent: Boolean = false) {
    val isRootSpan = span.parentSpanId == SpanId.getInvalid()

    // Recurses up through unreported ancestors first, so each parent's StartSpan is appended
    // before its child's.
    if (!isRootSpan && !session.reportedSpanStarts.contains(span.parentSpanId)) {
      // check it is still active
      val parentSpan = activeSpans.get(span.parentSpanId)
      if (parentSpan == null) {
        logger.warn(Throwable("!!! Parent span not found and will not be reported !!! " +
                              "Span: ${span.name}[${span.spanId}]. Parent span: ${span.parentSpanId}. " +
                              "This probably means some span was started before OTel init"))
      }
      else {
        reportSpanStartAndParents(parentSpan, session, true)
      }
    }

    // List attribute values are flattened to comma-separated strings, and null values become the
    // text "null".
    val meta = mutableMapOf<String, Any>().apply {
      span.attributes.forEach { k, v ->
        val value = when (v) {
          is Iterable<*> -> v.joinToString(", ")
          null -> "null"
          else -> v
        }
        put(k.key, value)
      }
    }

    // The span is marked as reported before its event is appended, so later children see it as
    // reported and do not recurse into it again.
    session.reportedSpanStarts.add(span.spanId)
    // Spans reported as ancestors get NO_TS instead of their start time. The thread id defaults to
    // 0 and scope to false when the attributes lack them, and only the first link's span id is
    // kept.
    session.events.addLast(FahrplanEvent.StartSpan(
      span.spanId, if (isParent) NO_TS else span.startEpochNanos,
      span.name, span.attributes[THREAD_ID_KEY]?.toInt() ?: 0,
      if (isRootSpan) null else span.parentSpanId,
      meta,
      span.links.firstOrNull()?.spanContext?.spanId,
      span.attributes[SCOPE_KEY] ?: false
    ))
  }
}
