/*
 * Level of the SDK page shown in the container: its main page or a secondary one above it.
 */
package livesdk;

public enum PageLevel {
    PRIMARY,
    SECONDARY
}
