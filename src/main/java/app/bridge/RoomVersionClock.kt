package app.bridge

/**
 * One clock for room fences and joins, so every version it gives is larger than all before: a
 * fence F stands for "joins below F are stale", a join gets a fence equal to its own version (it
 * fences off every older join, never itself), and a later fence always passes every earlier join.
 */
class RoomVersionClock {
    data class RoomVersions(val fenceVersion: Long, val joinVersion: Long)

    private var last = 0L

    @Synchronized
    fun nextJoin(): RoomVersions {
        val version = ++last
        return RoomVersions(version, version)
    }

    @Synchronized
    fun nextFence(): Long = ++last
}
