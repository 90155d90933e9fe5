/*
 * Reads the rooms of a feed pool that the page (or the live API's feed) hands over: each entry is
 * an object naming its room under "roomId" (or "room_id"). Entries that are not objects, name no
 * room, or repeat a room already taken are left out, so the pool's order is the pager's order and
 * every room in it has one place.
 */
package feed;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedRoomParser {
   private FeedRoomParser() {
   }

   /** The room ids of the pool, in order. */
   @NotNull
   public static List<String> parse(@NotNull JSONArray rooms) {
      List<String> ids = new ArrayList<>();
      for (int i = 0; i < rooms.length(); i++) {
         JSONObject room = rooms.optJSONObject(i);
         if (room == null) {
            continue;
         }
         String id = room.optString("roomId").trim();
         if (id.isEmpty()) {
            id = room.optString("room_id").trim();
         }
         if (!id.isEmpty() && !ids.contains(id)) {
            ids.add(id);
         }
      }
      return ids;
   }
}
