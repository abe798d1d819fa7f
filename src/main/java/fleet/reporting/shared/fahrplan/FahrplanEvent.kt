/*
 * Trace file event model: recording start and end markers, a span start with parent, thread, meta,
 * link and scope flag, and a span end with one of three statuses. Each sealed level is
 * serializable, so kotlinx writes a class discriminator naming the concrete type;
 * MetaValueSerializer lets meta hold untyped primitive values.
 */
package fleet.reporting.shared.fahrplan

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.*

@Serializable
sealed class FahrplanEvent {
  abstract val id: String
  abstract val ts: Long

  @Serializable
  data class RecordingStart(override val id: String, override val ts: Long) : FahrplanEvent()

  @Serializable
  data class RecordingEnd(override val id: String, override val ts: Long) : FahrplanEvent()

  @Serializable
  data class StartSpan(
    override val id: String,
    override val ts: Long,
    val name: String,
    val threadId: Int,
    val parentId: String?,
    val meta: Map<String, @Serializable(MetaValueSerializer::class) Any>,
    val linkedSpanId: String?,
    val isScope: Boolean,
  ) : FahrplanEvent()

  @Serializable
  data class EndSpan(override val id: String, override val ts: Long, val status: Status) : FahrplanEvent() {
    @Serializable
    sealed class Status {
      @Serializable
      data object Success : Status()

      @Serializable
      data object Cancelled : Status()

      @Serializable
      data class Failed(val error: String) : Status()
    }
  }
}

// Writes a meta value (string, boolean or number) as the JSON value of its kind.
object MetaValueSerializer : KSerializer<Any> {
  override val descriptor = JsonPrimitive.serializer().descriptor

  /**
   * Booleans and numbers stay JSON booleans and numbers; anything else is written as its toString
   * text.
   */
  override fun serialize(encoder: Encoder, value: Any) = encoder.encodeSerializableValue(
    JsonPrimitive.serializer(),
    when (value) {
      is Boolean -> JsonPrimitive(value)
      is Number -> JsonPrimitive(value)
      else -> JsonPrimitive(value.toString())
    })

  /**
   * Reads the value back by trying string, then boolean, then Long, then Double, so 3 becomes a
   * Long even if it was written from an Int, 2.5 becomes a Double, and a JSON null throws.
   */
  override fun deserialize(decoder: Decoder): Any = decoder.decodeSerializableValue(JsonPrimitive.serializer()).run {
    if (isString) content else booleanOrNull ?: longOrNull ?: double
  }
}
