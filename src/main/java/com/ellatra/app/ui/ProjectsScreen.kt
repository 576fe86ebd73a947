/*
 * Renders the projects screen: a header with settings and new-project actions, then either an
 * empty-state prompt or a sortable list of projects. ProjectsScreen groups deliveries by project
 * id, orders projects by the key from eventSortKey, and hands the sorted list, the grouped
 * deliveries, the picker launcher and pendingCover to the list item content. ProjectRow draws one
 * project with a cover thumbnail decoded on the IO dispatcher, a photo or sent count, and a
 * StatusChip. Cover picking runs through the system content picker, whose result callback pairs
 * the chosen Uri with the project id held in pendingCover.
 */
package com.ellatra.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatra.app.R
import com.ellatra.app.data.DeliveryRecord
import com.ellatra.app.domain.Project
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Placeholder backgrounds for the cover box, chosen per project by its id hash, so a project keeps
 * the same colour across recompositions.
 */
private val covers = listOf(
    Color(0xFF8A7566), Color(0xFF6B5D52), Color(0xFF9C8574), Color(0xFFB09883),
)

@Composable
fun ProjectsScreen(
    projects: List<Project>,
    onOpen: (Project) -> Unit,
    onCreate: () -> Unit,
    onSetCover: (String, Uri?) -> Unit,
    onEdit: (Project) -> Unit,
    onOpenSettings: () -> Unit = {},
    deliveries: List<DeliveryRecord> = emptyList(),
) {
    // Recomputed only when deliveries changes; a project with no deliveries has no entry in the
    // map.
    val deliveriesByProject = remember(deliveries) { deliveries.groupBy { it.projectId } }
    // Kept as a MutableState object, not only as a delegate, so it can be passed down with the
    // picker to the list items.
    val pendingCover = remember { mutableStateOf<String?>(null) }
    var pendingCoverId by pendingCover
    // The result callback acts only when both a Uri came back and a target id is set. It clears
    // the id in every case, so a cancelled pick (null Uri) also resets it.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        val target = pendingCoverId
        if (it != null && target != null) onSetCover(target, it)
        pendingCoverId = null
    }
    // Held with remember, not saved state, so the order starts as newest first whenever this
    // screen enters composition again.
    var newestFirst by remember { mutableStateOf(true) }
    // Re-sorted only when projects or newestFirst change. Both sorts are stable, so projects with
    // equal keys keep their input order.
    val sortedProjects = remember(projects, newestFirst) {
        if (newestFirst) projects.sortedByDescending { it.eventSortKey() }
        else projects.sortedBy { it.eventSortKey() }
    }
    // GhostBrandG is drawn before the Column, so it sits behind all the screen content.
    Box(Modifier.fillMaxSize().background(Paper)) {
        GhostBrandG()
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 20.dp),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Gunther", color = Brand, fontFamily = Berkshire, fontSize = 34.sp)
                Spacer(Modifier.weight(1f))
                Icon(
                    Icons.Outlined.Settings,
                    stringResource(R.string.projects_settings),
                    Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .border(1.6.dp, Hairline, CircleShape)
                        .clickable(onClick = onOpenSettings)
                        .padding(8.dp),
                    tint = Ink,
                )
                Spacer(Modifier.width(8.dp))
                // The header button always calls onCreate, even when the empty-state button below
                // is also shown.
                Text(
                    stringResource(R.string.projects_new),
                    Modifier.clip(RoundedCornerShape(999.dp)).background(Ink).clickable(onClick = onCreate)
                        .padding(horizontal = 16.dp, vertical = 9.dp),
                    color = OnInk,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // Checks projects rather than sortedProjects; both always have the same size.
            if (projects.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(stringResource(R.string.projects_empty_title), color = Ink, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(8.dp))
                        Text(
                            stringResource(R.string.projects_empty_body),
                            Modifier.padding(horizontal = 44.dp),
                            color = InkSoft,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(22.dp))
                        Text(
                            stringResource(R.string.projects_new),
                            Modifier.clip(RoundedCornerShape(999.dp)).background(Ink).clickable(onClick = onCreate)
                                .padding(horizontal = 22.dp, vertical = 12.dp),
                            color = OnInk,
                        )
                    }
                }
            } else {
                Text(
                    stringResource(R.string.projects_subtitle),
                    Modifier.padding(bottom = 8.dp),
                    color = InkSoft,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Reorder the event list by its date with a newest / oldest dropdown.
                if (projects.size > 1) {
                    // Selecting an option writes its Boolean into newestFirst, which is a key of
                    // sortedProjects and triggers a re-sort.
                    PickerDropdown(
                        label = stringResource(if (newestFirst) R.string.projects_sort_newest else R.string.projects_sort_oldest),
                        icon = Icons.Outlined.SwapVert,
                        options = listOf(
                            DropOption(true, stringResource(R.string.projects_sort_newest), newestFirst),
                            DropOption(false, stringResource(R.string.projects_sort_oldest), !newestFirst),
                        ),
                        onSelect = { newestFirst = it },
                        modifier = Modifier.width(184.dp).padding(bottom = 10.dp),
                    )
                }
                LazyColumn(contentPadding = PaddingValues(vertical = 10.dp)) {
                    // The key, content type and item content all read from sortedProjects by the
                    // same index, so the list must not be changed between these calls.
                    items(
                        sortedProjects.size,
                        key = ProjectItemKey({ it.id }, sortedProjects),
                        contentType = ProjectItemContentType(ProjectItemNoContentType, sortedProjects),
                    ) { index ->
                        ProjectItemContent(sortedProjects, index, deliveriesByProject, onOpen, onEdit, picker, pendingCover)
                    }
                }
            }
        }
    }
}

/**
 * sentCount, when not null, replaces the photo count with a sent count; fallbackCover is shown
 * only when the project has no coverUri of its own.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ProjectRow(
    project: Project,
    sentCount: Int?,
    fallbackCover: String?,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onCover: () -> Unit,
) {
    // Decode the cover off the main thread.
    val coverPath = project.coverUri ?: fallbackCover
    // The state is created once and is not reset when coverPath changes. The previous bitmap stays
    // visible until the new load assigns its result, and a null path sets it to null.
    val bitmap by produceState<ImageBitmap?>(null, coverPath) {
        value = coverPath?.let { path ->
            withContext(Dispatchers.IO) { loadCoverBitmap(path) }
        }
    }
    // A tap on the row calls onOpen, and a long-press calls onEdit.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .clip(RoundedCornerShape(18.dp))
            .border(2.dp, Hairline, RoundedCornerShape(18.dp))
            .combinedClickable(onClick = onOpen, onLongClick = onEdit)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(covers[project.id.hashCode().mod(covers.size)])
                // Open the album on tap; long-press picks a cover from device.
                .combinedClickable(onClick = onOpen, onLongClick = onCover),
            contentAlignment = Alignment.Center,
        ) {
            // Copied to a local val because the delegated bitmap property cannot be smart-cast
            // after the null check.
            val cover = bitmap
            if (cover != null) {
                Image(
                    cover, project.name,
                    Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                )
            } else {
                Icon(
                    Icons.Outlined.AddPhotoAlternate, stringResource(R.string.projects_add_cover),
                    Modifier.size(20.dp), tint = Color.White.copy(alpha = 0.85f),
                )
            }
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(project.name, color = Ink, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(2.dp))
            // The count is passed twice: once to choose the plural form and once as the format
            // argument.
            val count = if (sentCount != null) {
                pluralStringResource(R.plurals.photos_sent, sentCount, sentCount)
            } else {
                pluralStringResource(R.plurals.photos_count, project.photoCount, project.photoCount)
            }
            Text("${project.dateLabel} · $count", color = InkSoft, style = MaterialTheme.typography.bodySmall)
        }
        StatusChip(project.delivered)
    }
}

/**
 * Returns epoch milliseconds from the first locale in which dateLabel parses with the pattern "d
 * MMM yyyy". Lenient parsing is off, so day or month values out of range fail instead of rolling
 * over. The key is recomputed on each comparison made by the sort.
 */
private fun Project.eventSortKey(): Long {
    listOf(Locale.FRENCH, Locale.ENGLISH, Locale.getDefault()).forEach { locale ->
        runCatching {
            // parse throws on text it cannot read. runCatching turns that into null, so the loop
            // moves on to the next locale.
            SimpleDateFormat("d MMM yyyy", locale).apply { isLenient = false }.parse(dateLabel)
        }.getOrNull()?.let { return it.time }
    }
    // If no locale parses the label, the id's digits become the key. For example, "p42" gives 42,
    // while "abc" or "p" gives 0, which places it last when sorting newest first.
    return id.removePrefix("p").toLongOrNull() ?: 0L
}

@Composable
private fun StatusChip(delivered: Boolean) {
    if (delivered) {
        Text(
            stringResource(R.string.status_delivered),
            Modifier.clip(RoundedCornerShape(999.dp)).background(Ink).padding(horizontal = 10.dp, vertical = 5.dp),
            color = OnInk,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Medium,
        )
    } else {
        Text(
            stringResource(R.string.status_in_progress),
            Modifier
                .clip(RoundedCornerShape(999.dp))
                .border(1.6.dp, Hairline, RoundedCornerShape(999.dp))
                .padding(horizontal = 10.dp, vertical = 5.dp),
            color = InkSoft,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
