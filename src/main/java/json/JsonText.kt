package json

import org.json.JSONObject

object JsonText {
    /** Writes a loose Map or List parameter as JSON text. */
    fun render(value: Any?): String = JSONObject.wrap(value).toString()
}
