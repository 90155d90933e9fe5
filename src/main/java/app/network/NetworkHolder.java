/*
 * The default network last reported available.
 */
package app.network;

import android.net.Network;

public final class NetworkHolder {
    /**
     * Volatile, so a network stored by update on one thread is seen by reads on any other thread
     * without locking.
     */
    private volatile Network network;

    public NetworkHolder(Network network) {
        this.network = network;
    }

    public void update(Network network) {
        this.network = network;
    }
}
