/*
 * Defaults of the live room's media engine.
 */
package app.config;

public final class EngineDefaults {
    /** The feed pager keeps two rooms joined: the one on screen and the one next to it, warm. */
    public static final Profile PROFILE = new Profile(2);

    private EngineDefaults() {
    }

    /** What FeedPagerEngine is built with: how many room channels it keeps joined at once. */
    public static final class Profile {
        public final int maxSlots;

        public Profile(int maxSlots) {
            this.maxSlots = maxSlots;
        }
    }
}
