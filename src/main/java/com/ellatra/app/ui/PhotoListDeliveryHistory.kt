/*
 * Holds the delivery history and resend callback for use as a lazy-list item body: invoking it
 * with the item scope draws DeliveryHistorySection with both values unchanged.
 */
package com.ellatra.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ellatra.app.data.DeliveryRecord

internal class PhotoListDeliveryHistory(
    private val history: List<Pair<DeliveryRecord, Bitmap?>>,
    private val onResend: (DeliveryRecord) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DeliveryHistorySection(history = history, onResend = onResend)
    }
}
