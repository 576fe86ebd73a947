package com.ellatra.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ellatra.app.R

/** Contenus fixes des boutons de confirmation des réglages (déconnexion, suppression du compte). */
internal object SettingsConfirmButtonContents {
    val confirmLogoutContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_logout))
    }

    // La suppression est définitive : libellé en rouge.
    val confirmDeleteContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_delete_confirm_yes), color = Bad)
    }
}
