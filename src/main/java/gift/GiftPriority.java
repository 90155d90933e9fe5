/*
 * Order in which preloaded gift animations are fetched: EVENT (a gift an event is about to show)
 * first, then VISIBLE (gifts on the open panel), then BACKGROUND.
 */
package gift;

public enum GiftPriority {
    EVENT,
    VISIBLE,
    BACKGROUND
}
