/*
 * Helpers for atomically incrementing a Long reference and for UTF-8 encoding strings.
 */
package fleet.util

import fleet.multiplatform.shims.AtomicRef

fun AtomicRef<Long>.incrementAndGet(): Long = updateAndGet { it + 1 }

fun String.encodeToByteArrayUtf8(): ByteArray = toByteArray(Charsets.UTF_8)
