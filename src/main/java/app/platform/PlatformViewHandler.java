/*
 * Connects a Flutter scanner view and method channel to the device camera. The factory tracks each
 * view it creates in views and starts that view's camera at once when permission is already held;
 * a "requestPermission" call asks for the permission and, if it is granted, starts every tracked
 * view before answering Dart. A started view binds a preview and a frame analyzer to the
 * Activity's lifecycle, decodes the luminance of each frame with ZXing and sends each code it
 * reads to Dart. dispose detaches the channel and disposes every view, and each view removes
 * itself from views.
 */
package app.platform;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import permission.PermissionDelegate;
import scanner.ScanResult;

/**
 * Registers the scanner platform view and the scanner channel. Dart asks for the camera permission
 * with "requestPermission" (answered true or false); each scanner view then reads the back
 * camera's frames for codes and sends every code it reads to Dart as "onScan".
 */
public class PlatformViewHandler implements MethodChannel.MethodCallHandler {
  /**
   * Dart must use these same strings for the platform view type and the channel name, or neither
   * is found.
   */
  static final String VIEW_TYPE = "app.platform/scanner_view";
  static final String CHANNEL = "app.platform/scanner";
  private static final String TAG = "PlatformViewHandler";

  private final Activity activity;
  private final MethodChannel channel;
  private final PermissionDelegate permissionDelegate;
  private final PermissionDelegate.PermissionListener permissionListener;
  /**
   * Views created and not yet disposed; the factory adds to it and ScannerView.dispose removes
   * from it.
   */
  private final List<ScannerView> views = new ArrayList<>();

  public PlatformViewHandler(
      Activity activity,
      BinaryMessenger messenger,
      PermissionDelegate permissionDelegate,
      PermissionDelegate.PermissionListener permissionListener,
      TextureRegistry textureRegistry,
      PlatformViewRegistry platformViewRegistry) {
    this.activity = activity;
    this.permissionDelegate = permissionDelegate;
    this.permissionListener = permissionListener;
    channel = new MethodChannel(messenger, CHANNEL);
    channel.setMethodCallHandler(this);
    // The preview is shown by the platform view itself, so no Flutter texture is needed.
    platformViewRegistry.registerViewFactory(
        VIEW_TYPE,
        new PlatformViewFactory(StandardMessageCodec.INSTANCE) {
          @Override
          public PlatformView create(Context context, int viewId, Object args) {
            ScannerView view = new ScannerView(context);
            // Tracked before any start, so a view created without permission is started later when
            // the permission is granted.
            views.add(view);
            if (permissionDelegate.hasCameraPermission(activity)) {
              view.start();
            }
            return view;
          }
        });
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // The channel handles only "requestPermission"; any other method is answered notImplemented.
    if (!"requestPermission".equals(call.method)) {
      result.notImplemented();
      return;
    }
    permissionDelegate.requestCameraPermission(
        activity,
        permissionListener,
        granted -> {
          if (granted) {
            // start does nothing for a view already started, so after a grant only idle views
            // begin.
            for (ScannerView view : new ArrayList<>(views)) {
              view.start();
            }
          }
          // Dart gets the granted flag only after the views have been started.
          result.success(granted);
        });
  }

  public void dispose() {
    channel.setMethodCallHandler(null);
    // Iterates a copy because each view's dispose removes it from views, which would break a loop
    // over the list itself.
    for (ScannerView view : new ArrayList<>(views)) {
      view.dispose();
    }
  }

  private final class ScannerView implements PlatformView, ImageAnalysis.Analyzer {
    private final PreviewView previewView;
    /**
     * One reader per view, used only from analyze on the main executor and reset after each frame.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private ProcessCameraProvider cameraProvider;
    private Preview preview;
    private ImageAnalysis analysis;
    /**
     * started makes start run once per view; disposed lets a provider that arrives after dispose
     * skip binding.
     */
    private boolean started;
    private boolean disposed;

    ScannerView(Context context) {
      previewView = new PreviewView(context);
    }

    void start() {
      if (started) {
        return;
      }
      started = true;
      // Both the provider listener and the analyzer run on this executor, so analyze always runs
      // on the main thread.
      Executor mainExecutor = ContextCompat.getMainExecutor(activity);
      ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(activity);
      future.addListener(
          () -> {
            if (disposed) {
              return;
            }
            try {
              // The listener runs after the future completes, so get does not block; on failure
              // the view stays without a camera, and because started is already true a later start
              // will not retry.
              cameraProvider = future.get();
            } catch (Exception e) {
              Log.e(TAG, "camera unavailable", e);
              return;
            }
            preview = new Preview.Builder().build();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            analysis = new ImageAnalysis.Builder().build();
            analysis.setAnalyzer(mainExecutor, this);
            // The cast requires the Activity to be a LifecycleOwner; both use cases then follow
            // its lifecycle.
            cameraProvider.bindToLifecycle(
                (LifecycleOwner) activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
          },
          mainExecutor);
    }

    @Override
    public void analyze(ImageProxy image) {
      try {
        // Plane 0 of a YUV_420_888 frame is its luminance, all a code reader needs.
        ImageProxy.PlaneProxy luminance = image.getPlanes()[0];
        ByteBuffer buffer = luminance.getBuffer();
        // Copied out because the buffer belongs to the frame, which is closed in finally.
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        // The row stride is the data width, and the crop keeps the image width: with width 640 and
        // stride 704, each row is read as 704 bytes and the 64 padding bytes at its end are left
        // out.
        PlanarYUVLuminanceSource source =
            new PlanarYUVLuminanceSource(
                data,
                luminance.getRowStride(),
                image.getHeight(),
                0,
                0,
                image.getWidth(),
                image.getHeight(),
                false);
        // decodeWithState keeps the reader's current hints; none are set here, so every format
        // MultiFormatReader supports is tried.
        ScanResult result =
            new ScanResult(reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))));
        // Nothing filters repeats, so a code that stays in view is sent again for each frame that
        // decodes it.
        channel.invokeMethod("onScan", MapConverter.toMap(result));
      } catch (NotFoundException e) {
        // No code in this frame.
      } finally {
        // Closing the frame is what lets ImageAnalysis deliver the next one, so it must happen
        // whether decoding succeeds, finds nothing or throws.
        reader.reset();
        image.close();
      }
    }

    @Override
    public View getView() {
      return previewView;
    }

    @Override
    public void dispose() {
      // Set first, so a provider listener still pending will not bind the camera.
      disposed = true;
      views.remove(this);
      if (cameraProvider != null) {
        // Unbinds only this view's own use cases; cameraProvider is null when this view never
        // bound the camera.
        cameraProvider.unbind(preview, analysis);
        cameraProvider = null;
      }
    }
  }
}
