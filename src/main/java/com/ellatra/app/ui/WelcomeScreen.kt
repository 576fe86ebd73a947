/*
 * Builds the app's first-run welcome screen as one vertically scrolling column with a fixed order
 * of parts. Those parts are the brand name, a beta badge row, a headline and two paragraphs, a
 * caption over four icon-and-text points, a bordered card, and a full-width start button. Apart
 * from the literal brand name, all text comes from string resources, so each piece can be
 * translated. WelcomeCaption and Point are private helpers that emit their children straight into
 * the caller's Column. The only state is the remembered scroll position; leaving the screen is up
 * to the caller through onContinue.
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
import androidx.compose.material.icons.outlined.Cable
import androidx.compose.material.icons.outlined.EventNote
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatra.app.R

/** Pantalla de bienvenida / onboarding inicial. */
@Composable
fun WelcomeScreen(onContinue: () -> Unit) {
    // Background comes before statusBarsPadding, so the paper colour also fills behind the status
    // bar. Horizontal padding comes after verticalScroll, so it insets the content while the
    // scrollable area still spans the full width.
    Column(
        Modifier
            .fillMaxSize().background(paper)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 26.dp)
    ) {
        Spacer(Modifier.height(28.dp))
        // The brand name is a literal rather than a resource, so it stays the same in every
        // locale.
        Text("Gunther", color = brand, fontSize = 34.sp, fontFamily = berkshire)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Clip comes before background so the badge fill has rounded corners. Padding comes
            // after background so the fill also covers the space around the text.
            Text(
                stringResource(R.string.welcome_beta_badge),
                modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(ink).padding(horizontal = 8.dp, vertical = 3.dp),
                color = onInk, fontSize = 10.5.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.sp,
            )
            Spacer(Modifier.width(10.dp))
            Text(stringResource(R.string.welcome_thanks_beta), color = inkSoft, fontSize = 13.sp)
        }
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.welcome_title), color = ink, fontSize = 25.sp,
            fontWeight = FontWeight.Medium, lineHeight = 31.sp)
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.welcome_beta_1), color = inkSoft, fontSize = 15.sp, lineHeight = 22.sp)
        Spacer(Modifier.height(14.dp))
        Text(stringResource(R.string.welcome_beta_2), color = ink, fontSize = 15.sp, lineHeight = 22.sp)

        Spacer(Modifier.height(26.dp))
        // WelcomeCaption adds its own 10dp spacer, so no extra gap is needed before the first
        // Point.
        WelcomeCaption(stringResource(R.string.welcome_cap_test))
        // Each Point adds 16dp of bottom padding. After the fourth one, that padding plus the 22dp
        // spacer below gives a 38dp gap above the card.
        Point(Icons.Outlined.Cable, stringResource(R.string.welcome_p1_title), stringResource(R.string.welcome_p1_body))
        Point(Icons.Outlined.EventNote, stringResource(R.string.welcome_p2_title), stringResource(R.string.welcome_p2_body))
        Point(Icons.Outlined.Science, stringResource(R.string.welcome_p3_title), stringResource(R.string.welcome_p3_body))
        Point(Icons.Outlined.Sms, stringResource(R.string.welcome_p4_title), stringResource(R.string.welcome_p4_body))

        Spacer(Modifier.height(22.dp))
        // The border uses the same 16dp shape as the clip, so the outline follows the rounded
        // corners. The final 18dp padding sits inside the border.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(cloud)
                .border(1.dp, hairline, RoundedCornerShape(16.dp)).padding(18.dp)
        ) {
            Text(stringResource(R.string.welcome_cap_after), color = inkSoft, fontSize = 10.5.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.5.sp)
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.welcome_after_body), color = ink, fontSize = 14.sp, lineHeight = 21.sp)
        }

        Spacer(Modifier.height(26.dp))
        // Clickable sits after clip and background but before padding, so the whole 16dp-padded
        // pill responds to taps and the ripple stays inside the rounded shape. Every tap calls
        // onContinue.
        Text(
            stringResource(R.string.welcome_start),
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(ink)
                .clickable { onContinue() }.padding(vertical = 16.dp),
            color = onInk, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(30.dp))
    }
}

/**
 * Emits a caption and a spacer without its own container, so their stacking depends on the
 * caller's Column.
 */
@Composable
private fun WelcomeCaption(text: String) {
    Text(text, color = inkSoft, fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.5.sp)
    Spacer(Modifier.height(10.dp))
}

@Composable
private fun Point(vector: ImageVector, title: String, body: String) {
    // Top alignment keeps the icon level with the title's first line when the body wraps onto
    // several lines.
    Row(Modifier.fillMaxWidth().padding(bottom = 16.dp), verticalAlignment = Alignment.Top) {
        // ContentDescription is null, so accessibility services skip the icon and read only the
        // title and body.
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(cloud)
                .border(1.dp, hairline, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) { Icon(vector, contentDescription = null, modifier = Modifier.size(20.dp), tint = ink) }
        Spacer(Modifier.width(14.dp))
        // Weight gives the text column whatever width is left after the 40dp icon box and the 14dp
        // spacer, so long text wraps instead of overflowing the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(3.dp))
            Text(body, color = inkSoft, fontSize = 13.5.sp, lineHeight = 19.sp)
        }
    }
}
