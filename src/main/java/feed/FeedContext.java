/*
 * The feed a pool of rooms comes from, as the page names it: the recommend feed (the one the
 * native feed returns to), the rooms of followed hosts, and rooms nearby.
 */
package feed;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum FeedContext {
   RECOMMEND("recommend"),
   FOLLOW("follow"),
   NEARBY("nearby");

   @NotNull
   public final String value;

   FeedContext(String value) {
      this.value = value;
   }

   /** The context the page's value names, or null for a value it does not know. */
   @Nullable
   public static FeedContext fromValue(@Nullable String value) {
      for (FeedContext context : values()) {
         if (context.value.equals(value)) {
            return context;
         }
      }
      return null;
   }
}
