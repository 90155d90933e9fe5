/*
 * The page an SDK container opens on: the live home or the recharge page.
 */
package livesdk;

public enum PageType {
    HOME,
    RECHARGE
}
