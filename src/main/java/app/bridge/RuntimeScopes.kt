package app.bridge

import android.net.NetworkCapabilities
import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * A scope on the main thread whose failures are logged instead of crashing the host; cancelling
 * job cancels everything launched on it.
 */
fun newRuntimeScope(job: Job): CoroutineScope =
    CoroutineScope(job + Dispatchers.Main.immediate + CoroutineExceptionHandler { _, error ->
        Log.e("SdkRuntime", "runtime job failed", error)
    })

/** True only for a network that reaches the internet and that the system has validated. */
fun hasValidatedInternet(capabilities: NetworkCapabilities?): Boolean =
    capabilities != null &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
