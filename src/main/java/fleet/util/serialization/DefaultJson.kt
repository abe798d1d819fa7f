/*
 * Shared Json instance, set to the library's default configuration.
 */
package fleet.util.serialization

import kotlinx.serialization.json.Json

val defaultJson: Json = Json
