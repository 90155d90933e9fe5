package scanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/** A code read from a camera frame: its text, its format and the points where it was found. */
public final class ScanResult {
  private final String message;
  private final BarcodeFormat type;
  private final List<ScanPoint> points = new ArrayList<>();

  public ScanResult(Result result) {
    message = result.getText();
    type = result.getBarcodeFormat();
    if (result.getResultPoints() != null) {
      for (ResultPoint point : result.getResultPoints()) {
        if (point != null) {
          points.add(new ScanPoint(point.getX(), point.getY()));
        }
      }
    }
  }

  public String getMessage() {
    return message;
  }

  public BarcodeFormat getType() {
    return type;
  }

  public List<ScanPoint> getPoints() {
    return points;
  }
}
