/*
 * Turns span events sent over a coroutine channel into OpenTelemetry spans. ChanSpan and its
 * children emit a ChanSpanEvent only on completion, and each event carries a ChanSpanInfo chain up
 * to the root, whose otel slot chanSpanProcessing fills with the span it creates. OtelSpan wraps
 * an SDK span and creates children with an explicit parent. withChanSpansToOtelProcessing first
 * replays synthetic spans, then consumes events while the body runs, and finally sends a root
 * event, closes the channel and joins the consumer, so the sending side must stay open until then.
 */
package fleet.reporting.opentelemetry

import fleet.tracing.runtime.CompletableSpan
import fleet.tracing.runtime.SCOPE_KEY
import fleet.tracing.runtime.SpanInfo
import fleet.tracing.runtime.SpanStatus
import fleet.tracing.tracer
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.context.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class ChanSpanInfo(val parentInfo: ChanSpanInfo?, val spanInfo: SpanInfo) {
  // Created and read only by chanSpanProcessing.
  internal var otel: CompletableSpan? = null
}

class ChanSpanEvent(val chanSpanInfo: ChanSpanInfo?, val status: SpanStatus, val endTimestampNano: Long?)

/** The sending side: a root span over [send]; completing a span sends its event without blocking. */
class ChanSpan(
  private val send: SendChannel<ChanSpanEvent>,
  private val info: ChanSpanInfo? = null,
) : CompletableSpan {
  /**
   * Sends nothing; the new info only links to this span's info, so a child of the root gets a null
   * parent, e.g. root→a→b gives b's info a parent whose own parent is null.
   */
  override fun startChild(spanInfo: SpanInfo): CompletableSpan = ChanSpan(send, ChanSpanInfo(info, spanInfo))

  override fun complete(status: SpanStatus, endTimestampNano: Long?) {
    // trySend never suspends and its result is ignored, so an event for a closed channel is not
    // delivered.
    send.trySend(ChanSpanEvent(info, status, endTimestampNano))
  }
}

internal class OtelSpan(private val span: Span) : CompletableSpan {
  override fun startChild(spanInfo: SpanInfo): CompletableSpan {
    // Parenting on a root context that holds this span ties the child to it, whatever the caller's
    // current context is.
    val builder = tracer.spanBuilder(spanInfo.name).setParent(Context.root().with(span))
      .setAllAttributes(spanInfo.attributes).setAttribute(SCOPE_KEY, spanInfo.isScope)
    spanInfo.startTimestampNano?.let { builder.setStartTimestamp(it, TimeUnit.NANOSECONDS) }
    return OtelSpan(builder.startSpan())
  }

  override fun complete(status: SpanStatus, endTimestampNano: Long?) {
    when (status) {
      SpanStatus.Success -> span.setStatus(StatusCode.OK)
      SpanStatus.Cancelled -> span.setStatus(StatusCode.OK, "Cancelled")
      is SpanStatus.Failed -> span.setStatus(StatusCode.ERROR, status.error.toString())
    }
    if (endTimestampNano == null) span.end() else span.end(endTimestampNano, TimeUnit.NANOSECONDS)
  }
}

class SyntheticSpanInfo(val name: String, val startTimestampMs: Long, val endTimestampMs: Long)

inline fun <T> syntheticSpan(name: String, body: () -> T): Pair<T, SyntheticSpanInfo> {
  val start = System.currentTimeMillis()
  val result = body()
  return result to SyntheticSpanInfo(name, start, System.currentTimeMillis())
}

/**
 * Replays [initialSpans] under [rootSpan] and turns events from [receive] into spans while [body]
 * runs; then completes the root through [send], closes it and waits until every event is processed.
 */
internal suspend fun <T> withChanSpansToOtelProcessing(
  send: SendChannel<ChanSpanEvent>,
  receive: ReceiveChannel<ChanSpanEvent>,
  rootSpan: Span,
  initialSpans: List<SyntheticSpanInfo>,
  body: suspend () -> T,
): T = coroutineScope {
  val rootOtel = OtelSpan(rootSpan)
  initialSpans.forEach {
    rootOtel.startChild(SpanInfo(it.name, startTimestampNano = TimeUnit.MILLISECONDS.toNanos(it.startTimestampMs)))
      .complete(SpanStatus.Success, TimeUnit.MILLISECONDS.toNanos(it.endTimestampMs))
  }
  val processing = launch { chanSpanProcessing(receive, rootOtel) }
  // runCatching also catches cancellation, so the root is still completed, with Cancelled, before
  // the failure is rethrown below.
  val result = runCatching { body() }
  val status = result.fold({ SpanStatus.Success }, { if (it is CancellationException) SpanStatus.Cancelled else SpanStatus.Failed(it) })
  send.send(ChanSpanEvent(null, status, null))
  send.close()
  processing.join()
  result.getOrThrow()
}
