/*
 * Checks the camera permission and, when it is missing, shows one system request at a time while
 * every caller that asks meanwhile waits for the same answer. The result listener is added to the
 * given PermissionListener only on the first request that has to ask, and is reused after that.
 * The result handler takes only results with its own request code, and only while callbacks wait.
 * It empties the queue before calling back, so a callback that asks again starts a new request.
 */
package permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

/** Asks the user for the camera permission and hands the answer to the callers waiting for it. */
public final class PermissionDelegate {
  private static final int CAMERA_REQUEST_CODE = 0x5CA;

  /** Where the activity's permission results are listened to (the plugin binding). */
  public interface PermissionListener {
    void addListener(PluginRegistry.RequestPermissionsResultListener listener);
  }

  public interface ResultCallback {
    void onResult(boolean granted);
  }

  /**
   * Callbacks waiting for the request on screen; a non-empty list means a request is open.
   */
  private final List<ResultCallback> waiting = new ArrayList<>();
  /**
   * Set once the listener is added and never reset, so each delegate adds at most one listener.
   */
  private boolean listening;

  public boolean hasCameraPermission(Context context) {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED;
  }

  public void requestCameraPermission(
      Activity activity, PermissionListener permissionListener, ResultCallback callback) {
    // Already granted: the caller is answered at once and nothing is queued.
    if (hasCameraPermission(activity)) {
      callback.onResult(true);
      return;
    }
    waiting.add(callback);
    if (waiting.size() > 1) {
      // A request is already on screen; its answer serves this caller too.
      return;
    }
    if (!listening) {
      permissionListener.addListener(this::onRequestPermissionsResult);
      listening = true;
    }
    ActivityCompat.requestPermissions(
        activity, new String[] {Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
  }

  private boolean onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    // Returning false leaves results with other request codes to other listeners, and ignores a
    // result when no caller waits.
    if (requestCode != CAMERA_REQUEST_CODE || waiting.isEmpty()) {
      return false;
    }
    // An empty result array counts as denied.
    boolean granted =
        grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    // Copy, then clear, so a callback that requests again finds an empty list and shows a new
    // request instead of joining the list being walked.
    List<ResultCallback> callbacks = new ArrayList<>(waiting);
    waiting.clear();
    for (ResultCallback callback : callbacks) {
      callback.onResult(granted);
    }
    return true;
  }
}
