package fleet.reporting.opentelemetry

import fleet.tracing.runtime.CompletableSpan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach

/**
 * Consumes events until the channel is closed or cancelled. Each event completes one span.
 */
internal suspend fun CoroutineScope.chanSpanProcessing(receive: ReceiveChannel<ChanSpanEvent>, rootOtel: OtelSpan) {
  receive.consumeEach { event ->
    val chanSpanInfo = event.chanSpanInfo
    val otel = if (chanSpanInfo != null) {
      chanSpanInfo.getOrCreateOtel(rootOtel)
    }
    else {
      rootOtel
    }
    // Events without span info complete the root span itself.
    otel.complete(event.status, event.endTimestampNano)
  }
}

// Resolves the span for this info, creating and caching it under its parent's span when missing.
private fun ChanSpanInfo.getOrCreateOtel(
  rootOtel: OtelSpan,
): CompletableSpan {
  // Ancestors are resolved first, so each child starts under an existing parent span. An info
  // without a parent starts under the root span.
  return otel ?: (parentInfo?.getOrCreateOtel(rootOtel) ?: rootOtel).startChild(spanInfo).also { otel = it }
}
