/*
 * Renders the backend connection section: a description, URL and key fields backed by the supaUrl
 * and supaKey states, and a full-width clickable label that passes both current values to
 * onSaveBackend.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatra.app.R

// Backend connection section of the settings screen: URL and key fields plus a connect button.
internal class SupabaseSettingsContent(
    private val backendConfigured: Boolean,
    private val onSaveBackend: (String, String) -> Unit,
    private val supaUrl: MutableState<String>,
    private val supaKey: MutableState<String>,
) {
    /**
     * The children are emitted without their own container, so they stack inside whatever layout
     * encloses this call.
     */
    @Composable
    operator fun invoke() {
        Text(stringResource(R.string.settings_adv_desc), color = inkSoft, fontSize = 11.5.sp)
        Spacer(Modifier.height(8.dp))
        // Each field writes straight into its MutableState, so typing recomposes this section and
        // the click handler reads the latest text.
        SetField(supaUrl.value, { supaUrl.value = it }, "https://xxxx.supabase.co")
        Spacer(Modifier.height(8.dp))
        SetField(supaKey.value, { supaKey.value = it }, stringResource(R.string.settings_adv_key_hint))
        Spacer(Modifier.height(10.dp))
        // The label shows the reconnect string when backendConfigured is true. Clip comes before
        // background so the ink fill takes the rounded shape, and padding comes after clickable so
        // the whole padded area responds to taps.
        Text(
            if (backendConfigured) stringResource(R.string.settings_reconnect) else stringResource(R.string.settings_connect),
            style = MaterialTheme.typography.titleMedium,
            color = onInk,
            textAlign = TextAlign.Center,
            modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(ink)
                .clickable { onSaveBackend(supaUrl.value, supaKey.value) }
                .padding(vertical = 12.dp),
        )
    }
}
