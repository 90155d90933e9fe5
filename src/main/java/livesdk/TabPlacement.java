/*
 * Where the SDK page puts its tabs: at the top, or at the bottom as the host's own tab bar does.
 */
package livesdk;

public enum TabPlacement {
    TOP_TABS,
    BOTTOM_TABS
}
