/*
 * Converts a ScanResult into nested maps of plain values: the message, the type as its enum
 * ordinal, and, when present, a list of x/y point maps; null input yields null.
 */
package app.platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import scanner.ScanPoint;
import scanner.ScanResult;

public abstract class MapConverter {

  public static Map<String, Object> toMap(ScanResult result) {
    if (result == null) {
      return null;
    }
    Map<String, Object> map = new HashMap<>();
    map.put("message", result.getMessage());
    // Only the ordinal is sent, so any reading side depends on the enum's declaration order.
    map.put("type", result.getType().ordinal());
    // When points is null the "points" key is left out entirely rather than mapped to an empty
    // list.
    if (result.getPoints() != null) {
      List<Map<String, Object>> list = new ArrayList<>();
      for (ScanPoint point : result.getPoints()) {
        Map<String, Object> pointMap = new HashMap<>();
        pointMap.put("x", point.getX());
        pointMap.put("y", point.getY());
        list.add(pointMap);
      }
      map.put("points", list);
    }
    return map;
  }
}
