/*
 * Uploads a local file to the live API for the page and answers through respond exactly once. It
 * first checks that the file exists, then gets an access token from the shared account session,
 * which may sign in and so blocks. It then posts the file synchronously as a multipart form and
 * maps the answer to a code, message and data.
 */
package app.bridge

import app.packages.AuthRequest
import java.io.File
import java.net.URLConnection
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * A client of its own with a 60-second write timeout for the file body; this path has no 401 retry
 * or failover.
 */
private val uploadClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .writeTimeout(60, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .build()

/**
 * Answers `media_upload`: sends the file at [path] to the live API's media upload as multipart
 * (purpose and file) with the access token and the page's identity, and answers with what the API
 * stored; a chat upload that is an image also gets a small preview for the message list. Blocks.
 */
fun uploadMedia(
    path: String,
    respond: (Int, String, Any?) -> Unit,
    purpose: String,
    @Suppress("UNUSED_PARAMETER") dispatcher: BridgeDispatcher,
    host: AuthRequest,
) {
    val file = File(path)
    if (!file.isFile) {
        respond(404, "file not found", null)
        return
    }
    val auth = SdkRuntime.auth
    val token = auth.ensureAccessToken()
    if (token.isNullOrBlank()) {
        // 1002 carries the sign-in failure reason when there is one.
        respond(1002, auth.lastFailureReason() ?: "\u5f53\u524d\u8d26\u53f7\u767b\u5f55\u72b6\u6001\u4e0d\u53ef\u7528", null)
        return
    }
    try {
        // The type is guessed from the file name's extension, and an unknown one falls back to
        // octet-stream.
        val type = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("purpose", purpose)
            .addFormDataPart("file", file.name, file.asRequestBody(type.toMediaType()))
            .build()
        val request = Request.Builder()
            .url(SdkRuntime.domainRouter.resolveApiUrl("/api/media/upload"))
            .header("Authorization", "Bearer $token")
            .header("X-Live-Origin", host.origin)
            .header("X-Live-Package", "${host.packageName}@${host.packageVersion}")
            .post(body)
            .build()
        uploadClient.newCall(request).execute().use { response ->
            val json = JSONObject(response.body?.string() ?: "{}")
            // A failing HTTP status wins over the body's code: a 413 answers 413, and a 200 with
            // code 0 is success.
            val code = if (response.isSuccessful) json.optInt("code") else response.code
            if (code != 0) {
                respond(code, json.optString("message", "upload failed"), null)
                return
            }
            val data = json.optJSONObject("data") ?: JSONObject()
            if (purpose == "chat") {
                // A null preview leaves the data without one.
                BridgeDispatcher.buildChatPreview(path)?.let { data.put("preview", it) }
            }
            respond(0, "success", data)
        }
    } catch (e: Exception) {
        // A body that is not JSON, a transport error or an unresolvable API URL all end here as
        // 500.
        respond(500, e.message ?: "upload failed", null)
    }
}
