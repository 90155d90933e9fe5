package app.bridge

import android.util.Log
import app.network.LifecycleTicket
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Keeps the page's lifecycle with the live API on the native side: while open it syncs once at
 * once and then every HEARTBEAT_INTERVAL_SEC seconds for the generation current when it opened,
 * stopping when it closes or that generation is no longer current. The page's own lifecycle
 * requests (isManagedPath) are answered natively instead of being sent.
 */
class LifecycleGate(
    private val scope: CoroutineScope,
    private val currentGeneration: () -> Long,
    private val sync: suspend (Long, LifecycleTicket) -> Boolean,
    private val isCurrent: (Long) -> Boolean
) {
    private var job: Job? = null
    private var sequence = 0L

    @Synchronized
    fun setOpen(open: Boolean) {
        job?.cancel()
        job = null
        if (!open) return
        val generation = currentGeneration()
        job = scope.launch {
            while (isActive && isCurrent(generation)) {
                val ticket = LifecycleTicket(generation, nextSequence())
                try {
                    if (!sync(generation, ticket)) {
                        Log.d("LifecycleGate", "lifecycle sync ${ticket.sequence} not accepted")
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w("LifecycleGate", "lifecycle sync failed: ${e.message}")
                }
                delay(HEARTBEAT_INTERVAL_SEC * 1000L)
            }
        }
    }

    @Synchronized
    private fun nextSequence(): Long = ++sequence

    companion object {
        const val HEARTBEAT_INTERVAL_SEC = 20
        const val MANAGED_PATH_PREFIX = "/api/lifecycle/"

        @JvmStatic
        fun isManagedPath(path: String): Boolean =
            path.substringBefore('?').trim().startsWith(MANAGED_PATH_PREFIX)
    }
}
