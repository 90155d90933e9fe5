/*
 * How an SDK container shows the page's secondary pages: in place, full screen, or as the
 * container decides (in place when it is already full screen).
 */
package livesdk;

public enum SecondaryPresentation {
    AUTOMATIC,
    EMBEDDED,
    FULL_SCREEN
}
