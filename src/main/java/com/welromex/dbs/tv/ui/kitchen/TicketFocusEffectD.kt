/*
 * A suspend effect body that calls onFocused once per run when isFocused was true at construction;
 * it ignores the scope and never suspends.
 */
package com.welromex.dbs.tv.ui.kitchen

import kotlinx.coroutines.CoroutineScope

private class TicketFocusEffectD(
    private val isFocused: Boolean,
    private val onFocused: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (isFocused) onFocused()
    }
}
