/*
 * Turns a business status into its localized label by resolving the status's string resource
 * during composition.
 */
package com.ellatra.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.ellatra.app.domain.BusinessStatus

internal object BusinessStatusLabel : @Composable (BusinessStatus) -> String {
    @Composable
    override fun invoke(status: BusinessStatus): String {
        return stringResource(status.labelRes)
    }
}
