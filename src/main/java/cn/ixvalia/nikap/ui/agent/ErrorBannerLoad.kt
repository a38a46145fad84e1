/*
 * Suspends until AgentStore.load finishes; no errors are caught here.
 */
package cn.ixvalia.nikap.ui.agent

internal suspend fun loadAgentStoreForErrorBanner() {
    AgentStore.load()
}
