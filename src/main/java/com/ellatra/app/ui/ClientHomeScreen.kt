/*
 * Shows a client waiting for photos a short explanation and a single field to paste a delivery
 * link or code into. The typed text lives in local state and is handed to `onOpenLink`, trimmed,
 * when the open button is pressed. The button stays disabled while the field is blank.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatra.app.R

/** Accueil client : ses photos arriveront par un lien ; un lien ou un code collé s'ouvre. */
@Composable
fun ClientHomeScreen(onOpenLink: (String) -> Unit, onBack: () -> Unit) {
    // `remember` keeps the typed text across recompositions, but not across configuration changes
    // such as rotation.
    var code by remember { mutableStateOf("") }
    // Nothing to open until something is pasted.
    val ready = code.isNotBlank()
    Column(
        Modifier
            .fillMaxSize().background(paper)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 26.dp)
    ) {
        Spacer(Modifier.height(10.dp))
        // The back button sits at the top of the scrolling column, so it scrolls away along with
        // the rest of the content.
        CircleButton(Icons.Filled.ChevronLeft, stringResource(R.string.back), onBack)
        Spacer(Modifier.height(18.dp))
        // This heading is a fixed string in the brand font, not a string resource, so it is not
        // localized.
        Text("Gunther", color = brand, fontSize = 34.sp, fontFamily = berkshire)
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.client_waiting_title), color = ink, fontSize = 25.sp,
            fontWeight = FontWeight.Medium, lineHeight = 31.sp)
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.client_waiting_body), color = inkSoft, fontSize = 15.sp, lineHeight = 22.sp)

        Spacer(Modifier.height(26.dp))
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(cloud)
                .border(1.dp, hairline, RoundedCornerShape(16.dp)).padding(18.dp)
        ) {
            Text(stringResource(R.string.client_already_link), color = ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
            // `KeyboardType.Uri` asks the keyboard for a URL-friendly layout. The field still
            // accepts any text, including a bare code.
            FormField(code, { code = it }, stringResource(R.string.client_paste_link), keyboardType = KeyboardType.Uri)
            Spacer(Modifier.height(14.dp))
            // Clickable is applied before padding, so the whole padded button is the touch area.
            // The background colour tracks `ready`, which makes the disabled state visible.
            // Because `ready` requires non-blank text, the trimmed value sent to `onOpenLink` is
            // never empty.
            Text(
                stringResource(R.string.client_open_photos),
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(if (ready) ink else hairline)
                    .clickable(enabled = ready) { onOpenLink(code.trim()) }.padding(vertical = 16.dp),
                color = onInk, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium,
            )
        }
        Spacer(Modifier.height(30.dp))
    }
}
