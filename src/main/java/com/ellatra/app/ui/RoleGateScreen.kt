/*
 * Shows the first-launch role choice as two tappable cards, photographer and client, on a
 * scrollable column. No state is kept here: each card only calls the callback it is given, and the
 * caller decides what follows.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatra.app.R

/** Premier lancement : photographe ou client. Le choix seul est remonté ; la route suit le rôle. */
@Composable
fun RoleGateScreen(onPhotographer: () -> Unit, onClient: () -> Unit) {
    // statusBarsPadding comes before verticalScroll so the content starts below the status bar.
    // The scroll keeps both cards reachable on short screens or with large fonts.
    Column(
        Modifier
            .fillMaxSize().background(paper)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 26.dp)
    ) {
        Spacer(Modifier.height(28.dp))
        // The title is a literal in the brand font, not a string resource, so it is the same in
        // every language.
        Text("Gunther", color = brand, fontSize = 34.sp, fontFamily = berkshire)
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.role_you_are), color = ink, fontSize = 25.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(22.dp))
        // Each card gets its icon, title, subtitle and the matching callback.
        RoleCard(Icons.Outlined.PhotoCamera, stringResource(R.string.role_photographer),
            stringResource(R.string.role_photographer_sub), onPhotographer)
        Spacer(Modifier.height(12.dp))
        RoleCard(Icons.Outlined.Person, stringResource(R.string.role_client),
            stringResource(R.string.role_client_sub), onClient)
        Spacer(Modifier.height(18.dp))
        // This note sits below the cards in the softer ink colour.
        Text(stringResource(R.string.role_change_later), color = inkSoft, fontSize = 13.sp)
        Spacer(Modifier.height(30.dp))
    }
}

/**
 * Draws one role card: a dark icon tile, then the title and subtitle, all on the cloud background
 * with a hairline border.
 */
@Composable
private fun RoleCard(vector: ImageVector, title: String, body: String, onClick: () -> Unit) {
    // The whole card takes the tap; clip comes first so the ripple follows the corners.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(cloud)
            .border(1.dp, hairline, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick).padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the title beside it names the card.
        Box(
            Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(ink),
            contentAlignment = Alignment.Center,
        ) { Icon(vector, contentDescription = null, modifier = Modifier.size(22.dp), tint = onInk) }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the texts the width left after the tile and spacer, so a long subtitle
        // wraps instead of pushing the card wider.
        Column(Modifier.weight(1f)) {
            Text(title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(3.dp))
            Text(body, color = inkSoft, fontSize = 13.5.sp, lineHeight = 19.sp)
        }
    }
}
