/*
 * Runs MainActivity under Robolectric, records every call the engine sends toward Dart, creates
 * scanner platform view 7 and starts a camera permission request from Dart before each test.
 * answerPermission completes the Android permission flow. show renders a QR BitMatrix, or a blank
 * frame, into a PNG and hands it to CameraSensor, returning the count it reports. The tests check
 * that a grant answers true and sends each decoded code to Dart as onScan with its text, format
 * and corner points. They also check that a refusal answers false and no frame reaches the camera.
 */
package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.example.qysqclient.MainActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import device.CameraSensor;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScannerViewTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private FlutterEngine engine;
  /**
   * Every MethodCall the engine sends toward Dart, in order; onScan calls land here.
   */
  private final List<MethodCall> toDart = new ArrayList<>();
  /**
   * Answers to the requestPermission call: true or false on success, the error code or
   * "notImplemented" otherwise.
   */
  private final List<Object> replies = new ArrayList<>();

  @Before
  public void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    engine = activity.getFlutterEngine();
    engine.getDartExecutor().setDartHandler((channel, call, result) -> toDart.add(call));
    // View id 7 is created with no creation arguments before permission is asked.
    engine.getPlatformViewRegistry().createView(7, PlatformViewHandler.VIEW_TYPE, null);
    engine.getDartExecutor().callFromDart(PlatformViewHandler.CHANNEL, "requestPermission", null,
        new MethodChannel.Result() {
          public void success(Object r) { replies.add(r); }
          public void error(String code, String message, Object details) { replies.add(code); }
          public void notImplemented() { replies.add("notImplemented"); }
        });
  }

  @After
  public void stop() {
    controller.pause().stop().destroy();
  }

  /**
   * Answers the last permission request as the system would. Only a grant also marks CAMERA as
   * granted on the application, so the permission check and the callback agree. Idling then
   * delivers what the result posts.
   */
  private void answerPermission(boolean grant) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    if (grant) {
      shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Dark pixels where the matrix is set and white elsewhere; a null matrix gives an all-white
   * frame with no code.
   */
  private int show(BitMatrix matrix, int size) throws Exception {
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < size; y++) {
      for (int x = 0; x < size; x++) {
        image.setRGB(x, y, matrix != null && matrix.get(x, y) ? 0 : 0xffffff);
      }
    }
    File file = folder.newFile();
    ImageIO.write(image, "png", file);
    // The returned count is what the tests check: 1 while the camera is open, 0 after a refusal.
    int delivered = CameraSensor.showImage(file.getPath());
    shadowOf(Looper.getMainLooper()).idle();
    return delivered;
  }

  @Test
  public void grantedViewSendsEachReadCodeToDart() throws Exception {
    answerPermission(true);
    assertEquals(List.of(true), replies);

    assertEquals(1, show(new QRCodeWriter().encode("scan me 42", BarcodeFormat.QR_CODE, 240, 240), 240));
    assertEquals(1, toDart.size());
    assertEquals("onScan", toDart.get(0).method);
    Map<String, Object> scan = (Map<String, Object>) toDart.get(0).arguments;
    assertEquals("scan me 42", scan.get("message"));
    // The format arrives as the BarcodeFormat ordinal, not its name.
    assertEquals(BarcodeFormat.QR_CODE.ordinal(), scan.get("type"));
    List<Map<String, Object>> points = (List<Map<String, Object>>) scan.get("points");
    assertTrue(points.size() >= 3);
    // Finder patterns sit at top-left, bottom-left and top-right: x and y each vary.
    assertTrue(points.stream().map(p -> p.get("x")).distinct().count() > 1);
    assertTrue(points.stream().map(p -> p.get("y")).distinct().count() > 1);

    // A frame with no code sends nothing.
    assertEquals(1, show(null, 240));
    assertEquals(1, toDart.size());
  }

  @Test
  public void refusedPermissionIsReportedAndCameraStaysOff() throws Exception {
    answerPermission(false);
    assertEquals(List.of(false), replies);
    // After refusal the frame is not delivered at all, and Dart receives no call.
    assertEquals(0, show(new QRCodeWriter().encode("nope", BarcodeFormat.QR_CODE, 120, 120), 120));
    assertTrue(toDart.isEmpty());
  }
}
