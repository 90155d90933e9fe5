package app.bridge

import app.platform.SystemBridge
import org.json.JSONObject

/** Answers `user_pickImage`: the picked image's path with a small preview, a cancel, or the error. */
class ImagePickCallback(
    private val respond: (Int, String, Any?) -> Unit,
    @Suppress("unused") private val dispatcher: BridgeDispatcher,
) : SystemBridge.PickCallback {

    override fun onPicked(path: String) {
        respond(0, "success", JSONObject().put("path", path).put("preview", BridgeDispatcher.buildChatPreview(path)))
    }

    override fun onCancelled() {
        respond(-1, "cancelled", null)
    }

    override fun onError(message: String) {
        respond(500, message, null)
    }
}

/** Answers `chat_pickMedia`: the picked file's path, a cancel, or the error. */
class PickMediaCallback(private val respond: (Int, String, Any?) -> Unit) : SystemBridge.PickCallback {

    override fun onPicked(path: String) {
        respond(0, "success", JSONObject().put("path", path))
    }

    override fun onCancelled() {
        respond(-1, "cancelled", null)
    }

    override fun onError(message: String) {
        respond(500, message, null)
    }
}

/** Answers `live_prepareSecondary` once the container is ready to show the page. */
class PrepareCallback(private val respond: (Int, String, Any?) -> Unit) {
    /** presentation is how the page will be shown: "embedded" or "fullScreen". */
    fun ready(presentation: String) {
        respond(0, "success", JSONObject().put("accepted", true).put("presentation", presentation))
    }
}
