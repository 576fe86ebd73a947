/*
 * Maps a flow of sets to a Unit flow, one Unit per set, by collecting through SetMapCollector.
 */
package com.ellatra.app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SetToUnitFlow(private val source: Flow<Set<*>>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        source.collect(SetMapCollector(collector))
    }
}
