/*
 * Resolves the localized label for an orientation flag: true gives the portrait string and false
 * the landscape one.
 */
package com.ellatra.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.ellatra.app.R

internal object OrientationLabel : @Composable (Boolean) -> String {
    @Composable
    override fun invoke(portrait: Boolean): String {
        return stringResource(if (portrait) R.string.orientation_portrait else R.string.orientation_landscape)
    }
}
