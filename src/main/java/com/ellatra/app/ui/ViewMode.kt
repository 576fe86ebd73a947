/*
 * Lists the display sizes, each with a label, a column count and a string resource; columns go
 * from 2 to 4 as items get smaller, and LISTE holds 0.
 */
package com.ellatra.app.ui

import androidx.annotation.StringRes
import com.ellatra.app.R

internal enum class ViewMode(val label: String, val columns: Int, @StringRes val labelRes: Int) {
    GRAND("Grand", 2, R.string.view_large),
    MOYEN("Moyen", 3, R.string.view_medium),
    PETIT("Petit", 4, R.string.view_small),
    LISTE("Liste", 0, R.string.view_list);
}
