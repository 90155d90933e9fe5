package app.bridge

import app.domain.DomainConfig

/**
 * The built-in live API routing comes from settings, never from addresses in code: the system
 * property live.apiBase (comma-separated bases, tried in order) and live.resourceBase; a debuggable
 * SDK prefers live.debug.apiBase when it is set.
 */
object DomainConfigProvider {
    const val API_BASE_PROPERTY = "live.apiBase"
    const val DEBUG_API_BASE_PROPERTY = "live.debug.apiBase"
    const val RESOURCE_BASE_PROPERTY = "live.resourceBase"

    @JvmStatic
    fun defaults(debuggable: Boolean): DomainConfig {
        val debugBases = if (debuggable) System.getProperty(DEBUG_API_BASE_PROPERTY) else null
        val bases = (debugBases?.takeIf { it.isNotBlank() } ?: System.getProperty(API_BASE_PROPERTY, ""))
            .split(',')
            .map { it.trim().trimEnd('/') }
            .filter { it.isNotEmpty() }
        return DomainConfig(bases, System.getProperty(RESOURCE_BASE_PROPERTY)?.trim()?.trimEnd('/'))
    }
}
