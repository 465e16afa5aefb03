package state

import kotlinx.serialization.json.Json

object NavJson {
    /** The one Json configuration; pages send extra fields, so unknown keys are ignored. */
    val json = Json { ignoreUnknownKeys = true }
}
