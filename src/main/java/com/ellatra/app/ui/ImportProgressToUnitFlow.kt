/*
 * Adapts a flow of import progress into a Unit flow by collecting the source through
 * ImportProgressCollector, so each progress update becomes one Unit emission.
 */
package com.ellatra.app.ui

import com.ellatra.app.gallery.ImportProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ImportProgressToUnitFlow(private val source: Flow<ImportProgress>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        source.collect(ImportProgressCollector(collector))
    }
}
