/*
 * Builds a scrolling statistics page from the given project list, recomputing every figure on each
 * composition. Four tiles show the project total, the photo total, and the delivered and
 * in-progress counts. Below them, each project gets a name row and a bar scaled against the
 * largest photo count. The back action goes to the header.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatra.app.R
import com.ellatra.app.domain.Project

/** Statistiques calculées des projets : nombres, livrés / en cours, photos par projet. */
@Composable
fun StatsScreen(
    projects: List<Project>,
    onBack: () -> Unit,
) {
    // In-progress is derived as size minus this count, so the two tiles always add up to the
    // project total.
    val delivered = projects.count { it.delivered }
    // La plus grande série donne la pleine largeur des barres.
    val maxPhotos = projects.maxOfOrNull { it.photoCount }?.coerceAtLeast(1) ?: 1
    Column(
        Modifier.fillMaxSize().background(paper).statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        SettingsHeader(stringResource(R.string.settings_nav_stats), onBack)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            FigureTile(stringResource(R.string.stats_projects), "${projects.size}", Modifier.weight(1f))
            FigureTile(stringResource(R.string.stats_photos), "${projects.sumOf { it.photoCount }}", Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            FigureTile(stringResource(R.string.stats_delivered), "$delivered", Modifier.weight(1f))
            FigureTile(stringResource(R.string.stats_in_progress), "${projects.size - delivered}", Modifier.weight(1f))
        }

        SettingsCaption(stringResource(R.string.stats_photos_per_project))
        // With an empty list only this text appears: the loop below draws nothing, and maxPhotos
        // falls back to 1.
        if (projects.isEmpty()) Text(stringResource(R.string.stats_no_data), color = inkSoft, fontSize = 14.sp)
        // A stable sort, so projects with equal counts keep their input order; the caller's list
        // is not reordered.
        projects.sortedByDescending { it.photoCount }.forEach { p ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Text(p.name, Modifier.weight(1f), color = ink, fontSize = 13.sp, maxLines = 1)
                Text("${p.photoCount}", color = inkSoft, fontSize = 13.sp)
            }
            // Grey track at full width; the inner box fills a fraction of it with ink.
            Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(cloud)) {
                // Int divided by Float gives a Float fraction: with counts 12 and 3, maxPhotos is
                // 12, so the bars fill 1.0 and 0.25. If every count is 0, maxPhotos is coerced to
                // 1 and the bars stay empty.
                Box(Modifier.fillMaxWidth(p.photoCount / maxPhotos.toFloat()).height(6.dp).clip(RoundedCornerShape(3.dp)).background(ink))
            }
        }
        Spacer(Modifier.height(18.dp))
        Text(stringResource(R.string.stats_more_hint), color = inkSoft, fontSize = 12.sp)
        Spacer(Modifier.height(28.dp))
    }
}
