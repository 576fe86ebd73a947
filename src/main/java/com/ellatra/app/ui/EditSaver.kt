/*
 * Collects maps of edit states keyed by handle and saves only the entries that differ from the
 * previously seen map.
 */
package com.ellatra.app.ui

import com.ellatra.app.edit.EditState
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.gallery.PhotoItem
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class EditSaver(
    private val last: Ref.ObjectRef<Map<Int, EditState>>,
    private val items: List<PhotoItem>,
    private val vm: GalleryViewModel,
) : FlowCollector<Map<Int, EditState>> {
    override suspend fun emit(value: Map<Int, EditState>) {
        for ((handle, es) in value) {
            // A handle missing from the last map counts as changed; handles with no matching item
            // are skipped.
            if (last.element[handle] != es) items.find { it.handle == handle }?.let { vm.saveEdit(it, es) }
        }
        // Storing the whole map makes the next emission compare against this one.
        last.element = value
    }
}
