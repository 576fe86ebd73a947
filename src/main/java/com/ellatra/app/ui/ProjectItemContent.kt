/*
 * Builds one project row from a list index by looking up that project's deliveries, deriving the
 * photo total and cover path, and wrapping the callbacks in remembered lambdas that ProjectRow
 * receives.
 */
package com.ellatra.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ellatra.app.data.DeliveryRecord
import com.ellatra.app.domain.Project

// Én række i projektlisten: samlet antal fotos og det tidligste ikke-tomme dækbillede
// blandt projektets leveringer.
@Composable
internal fun LazyItemScope.ProjectItemContent(
    items: List<Project>,
    index: Int,
    byProject: Map<String, List<DeliveryRecord>>,
    onOpen: (Project) -> Unit,
    onEdit: (Project) -> Unit,
    picker: ManagedActivityResultLauncher<String, Uri?>,
    pickFor: MutableState<String?>,
) {
    val project: Project = items[index]
    val deliveries: List<DeliveryRecord> = byProject[project.id].orEmpty()
    // The count is null, not zero, when the project has no deliveries; deliveries with counts 3
    // and 5 give 8.
    val sentCount: Int? = if (deliveries.isEmpty()) null else deliveries.sumOf { it.photoCount }
    // Sorting by dateMs before firstOrNull makes the oldest delivery with a non-empty coverPath
    // win.
    val coverPath: String? = deliveries
        .sortedBy { it.dateMs }
        .firstOrNull { it.coverPath.isNotEmpty() }
        ?.coverPath
    val open: () -> Unit = remember(onOpen, project) {
        { onOpen.invoke(project) }
    }
    val edit: () -> Unit = remember(onEdit, project) {
        { onEdit.invoke(project) }
    }
    val pick: () -> Unit = remember(project, picker) {
        {
            // pickFor stores this project's id before the image picker launches.
            pickFor.value = project.id
            picker.launch("image/*")
        }
    }
    ProjectRow(project, sentCount, coverPath, open, edit, pick)
}
