/*
 * Common span vocabulary: attribute keys for thread id and scope, the three ways a span can end,
 * the data for creating a span later, and the interface that both ChanSpan and OtelSpan implement,
 * where a null end time means now.
 */
package fleet.tracing.runtime

import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.Attributes

val THREAD_ID_KEY: AttributeKey<Long> = AttributeKey.longKey("thread.id")
val SCOPE_KEY: AttributeKey<Boolean> = AttributeKey.booleanKey("scope")

sealed interface SpanStatus {
  object Success : SpanStatus
  object Cancelled : SpanStatus
  class Failed(val error: Throwable) : SpanStatus
}

// What a span needs when it is created later; a null start means now.
class SpanInfo(
  val name: String,
  val isScope: Boolean = false,
  val attributes: Attributes = Attributes.empty(),
  val startTimestampNano: Long? = null,
)

interface CompletableSpan {
  fun startChild(spanInfo: SpanInfo): CompletableSpan
  fun complete(status: SpanStatus, endTimestampNano: Long?)
}
