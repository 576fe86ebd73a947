/*
 * Compose confirm button for logging out that clears the confirmLogout flag and then calls
 * onLogout, with its label taken from SettingsConfirmButtonContents.
 */
package com.ellatra.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LogoutTextButton(
    private val onLogout: () -> Unit,
    private val confirmLogout: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                confirmLogout.value = false
                onLogout()
            },
            content = SettingsConfirmButtonContents.confirmLogoutContent,
        )
    }
}
