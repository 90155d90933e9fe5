/*
 * Keeps at most one CacheEntry, which describes a render target keyed by session, room, mode,
 * canvas and surface. obtain returns the held entry or replaces it. consumeIfChanged sets its used
 * flag once. isConsumed asks whether the entry for a given key has already been used. clear drops
 * the entry, so the next obtain builds a new one. Because obtain replaces the entry whenever any
 * key differs, a new entry starts with used false, which ties the one-shot flag to a single key
 * combination.
 */
package app.rtc;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RenderTargetCache {

    /**
     * Fixed key fields plus a mutable used flag. canvas and surface are compared by reference,
     * while roomId is compared by equality.
     */
    public static final class CacheEntry {

        @NotNull
        public final Object canvas;

        public final int mode;

        public final int sessionId;

        @Nullable
        public final Object surface;

        /**
         * May be null. obtain replaces an entry whose deadline is null once a non-null deadline is
         * passed, but not the reverse. A stored non-null deadline is kept even when a different
         * one is passed.
         */
        @Nullable
        public final Long deadline;

        /**
         * Starts false and is only ever set true by consumeIfChanged. It returns to false only
         * when obtain replaces the entry.
         */
        public boolean used;

        @NotNull
        public final String roomId;

        public CacheEntry(
                int sessionId, @NotNull String roomId, int mode, @NotNull Object canvas, @Nullable Object surface, @Nullable Long deadline) {
            Intrinsics.checkNotNullParameter(roomId, "roomId");
            Intrinsics.checkNotNullParameter(canvas, "canvas");
            this.sessionId = sessionId;
            this.roomId = roomId;
            this.mode = mode;
            this.canvas = canvas;
            this.surface = surface;
            this.deadline = deadline;
        }

        @NotNull
        public final Object getCanvas() {
            return this.canvas;
        }

        public final int getSessionId() {
            return this.sessionId;
        }

        @Nullable
        public final Long getDeadline() {
            return this.deadline;
        }

        public final boolean isUsed() {
            return this.used;
        }

        @NotNull
        public final String getRoomId() {
            return this.roomId;
        }

        @Nullable
        public final Object getSurface() {
            return this.surface;
        }

        public final int getMode() {
            return this.mode;
        }

        public final void setUsed(boolean used) {
            this.used = used;
        }
    }

    /**
     * The single held entry. It is null before the first obtain and after clear.
     */
    @Nullable
    public CacheEntry current;

    // Reuses the cached entry unless a key differs or a deadline is supplied where none was stored.
    @NotNull
    public final CacheEntry obtain(
            int sessionId,
            @NotNull String roomId,
            int mode,
            @NotNull Object canvas,
            @Nullable Object surface,
            @Nullable Long deadline) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        CacheEntry cacheEntry = this.current;
        // Example with the same keys: stored deadline 100 and incoming 200 returns the old entry,
        // which still holds 100. Stored null and incoming 200 builds a new entry with used false.
        if (cacheEntry == null
                || cacheEntry.getSessionId() != sessionId
                || !Intrinsics.areEqual(cacheEntry.getRoomId(), roomId)
                || cacheEntry.getMode() != mode
                || cacheEntry.getCanvas() != canvas
                || cacheEntry.getSurface() != surface
                || (cacheEntry.getDeadline() == null && deadline != null)) {
            this.current = new CacheEntry(sessionId, roomId, mode, canvas, surface, deadline);
        }
        return this.current;
    }

    @Nullable
    public final CacheEntry getCurrent() {
        return this.current;
    }

    public final boolean isConsumed(
            int sessionId,
            @Nullable String roomId,
            int mode,
            @Nullable Object canvas,
            @Nullable Object surface) {
        CacheEntry cacheEntry = this.current;
        // True only when the held entry is used and matches every key. A null surface always
        // yields false, even if the stored surface is also null. The deadline is not compared.
        return cacheEntry != null
                && cacheEntry.isUsed()
                && cacheEntry.getSessionId() == sessionId
                && Intrinsics.areEqual(cacheEntry.getRoomId(), roomId)
                && cacheEntry.getMode() == mode
                && cacheEntry.getCanvas() == canvas
                && cacheEntry.getSurface() == surface
                && surface != null;
    }

    // Marks the current entry used once a non-zero deadline differing from the stored one arrives.
    public final boolean consumeIfChanged(@NotNull RenderTargetCache.CacheEntry target, @Nullable Long deadline) {
        Intrinsics.checkNotNullParameter(target, "target");
        RenderTargetCache.CacheEntry held = this.current;
        // The target must be the very entry currently held, not yet used, and must have both a
        // surface and a stored deadline. A null or 0L incoming deadline never counts as a change.
        if (held == target
                && !held.isUsed()
                && held.getSurface() != null
                && held.getDeadline() != null
                && (deadline != null && deadline.longValue() != 0L)) {
            // Example: with stored 100, incoming 100 returns false and leaves used false. Incoming
            // 150 marks the entry used and returns true, and every later call returns false.
            if (!Intrinsics.areEqual(deadline, held.getDeadline())) {
                held.setUsed(true);
                return true;
            }
        }
        return false;
    }

    public final void clear() {
        this.current = null;
    }
}
