/*
 * One lifecycle sync the native side sends for the page: the runtime generation it belongs to and
 * its place in that generation's sequence, so the API can drop a late or repeated sync.
 */
package app.network;

public final class LifecycleTicket {
    public final long generation;
    public final long sequence;

    public LifecycleTicket(long generation, long sequence) {
        this.generation = generation;
        this.sequence = sequence;
    }
}
