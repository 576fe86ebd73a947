/*
 * Holds the delivery history and resend callback for use as a lazy-grid item body: invoking it
 * with the item scope draws DeliveryHistorySection with both values unchanged.
 */
package com.ellatra.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.ellatra.app.data.DeliveryRecord

internal class PhotoGridDeliveryHistory(
    private val history: List<Pair<DeliveryRecord, Bitmap?>>,
    private val onResend: (DeliveryRecord) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        DeliveryHistorySection(history = history, onResend = onResend)
    }
}
