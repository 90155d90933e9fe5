package app.bridge

import java.util.Locale
import org.json.JSONObject

/** The body the page's `http_request` is sent with. */
object RequestBuilder {
    /** None for GET and HEAD, else the page's body or an empty object. */
    @JvmStatic
    fun build(method: String, @Suppress("UNUSED_PARAMETER") path: String, body: JSONObject?): JSONObject? =
        when (method.uppercase(Locale.ROOT)) {
            "GET", "HEAD" -> null
            else -> body ?: JSONObject()
        }
}
