/*
 * Turns every emitted set into a Unit emission, discarding the set's contents.
 */
package com.ellatra.app.ui

import kotlinx.coroutines.flow.FlowCollector

internal class SetMapCollector(private val collector: FlowCollector<Unit>) : FlowCollector<Set<*>> {
    override suspend fun emit(value: Set<*>) {
        collector.emit(Unit)
    }
}
