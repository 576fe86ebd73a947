/*
 * Compose confirm button for account deletion that clears the confirmDelete flag and then calls
 * onDeleteAccount, with its label taken from SettingsConfirmButtonContents.
 */
package com.ellatra.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DeleteAccountTextButton(
    private val onDeleteAccount: () -> Unit,
    private val confirmDelete: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                confirmDelete.value = false
                onDeleteAccount()
            },
            content = SettingsConfirmButtonContents.confirmDeleteContent,
        )
    }
}
