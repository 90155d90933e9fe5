package scanner;

import com.google.zxing.ResultPoint;

/** A point of a read code in the camera frame, in pixels. */
public final class ScanPoint extends ResultPoint {
  public ScanPoint(float x, float y) {
    super(x, y);
  }
}
