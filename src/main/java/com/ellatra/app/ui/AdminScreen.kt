/*
 * Builds the administration screen for the signed-in account: a header whose back action is
 * onBack, the account e-mail in a figure tile, a short intro, a grid of four tiles and a
 * full-width button that calls onOpenWebsite. The tiles have no action of their own, and tapping
 * any of them shows the same short toast.
 */
package com.ellatra.app.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatra.app.R

/** Administration : le compte connecté, quatre tuiles (à venir dans l'app), le site d'administration. */
@Composable
fun AdminScreen(
    userEmail: String,
    onBack: () -> Unit,
    onOpenWebsite: () -> Unit,
) {
    // Captured during composition because the tile click lambdas run later, outside composition,
    // where LocalContext can't be read.
    val context = LocalContext.current
    // Resolved here for the same reason: stringResource is composable and can't be called from
    // inside a click handler.
    val todo = stringResource(R.string.admin_todo)
    // Title/subtitle resource pairs whose list order is the display order, so with chunked(2) the
    // first two fill the top row and the last two the second.
    val tiles = listOf(
        R.string.admin_t1_title to R.string.admin_t1_sub,
        R.string.admin_t2_title to R.string.admin_t2_sub,
        R.string.admin_t3_title to R.string.admin_t3_sub,
        R.string.admin_t4_title to R.string.admin_t4_sub,
    )
    Column(Modifier.fillMaxSize().background(paper).statusBarsPadding().padding(horizontal = 20.dp)) {
        SettingsHeader(stringResource(R.string.settings_admin_title), onBack)
        FigureTile(stringResource(R.string.admin_account), userEmail, Modifier.fillMaxWidth())
        Text(stringResource(R.string.admin_intro), Modifier.padding(vertical = 12.dp), color = inkSoft, fontSize = 13.sp)
        // Deux tuiles par ligne ; chacune annonce qu'elle arrive dans l'app.
        tiles.chunked(2).forEach { row ->
            Row(Modifier.padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each tile takes weight(1f), so the tiles in one row split its width equally.
                row.forEach { (title, sub) ->
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(cloud)
                            .clickable { Toast.makeText(context, todo, Toast.LENGTH_SHORT).show() }.padding(14.dp),
                    ) {
                        Text(stringResource(title), color = ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Text(stringResource(sub), color = inkSoft, fontSize = 12.sp)
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Placed after the grid, so it sits under the tiles; its only action is onOpenWebsite.
        Text(
            stringResource(R.string.admin_open),
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ink).clickable(onClick = onOpenWebsite)
                .padding(vertical = 16.dp),
            color = onInk, fontSize = 15.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
        )
    }
}
