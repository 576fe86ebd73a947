/*
 * Forwards each import progress emission downstream as Unit, dropping its value so only the fact
 * of an update is passed on.
 */
package com.ellatra.app.ui

import com.ellatra.app.gallery.ImportProgress
import kotlinx.coroutines.flow.FlowCollector

internal class ImportProgressCollector(private val collector: FlowCollector<Unit>) : FlowCollector<ImportProgress> {
    override suspend fun emit(value: ImportProgress) {
        collector.emit(Unit)
    }
}
