/*
 * Lists past deliveries, each row pairing a `DeliveryRecord` with an optional cover bitmap loaded
 * elsewhere. Each row shows the cover, or a QR icon when there is none, then a formatted timestamp
 * and the photo count. The whole row is one touch target that passes its record back through
 * `onResend`. The section holds no state, and the caller decides what resending means.
 */
package com.ellatra.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ellatra.app.R
import com.ellatra.app.data.DeliveryRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Historique des livraisons : une ligne par lien (couverture, date, nombre de photos). Un tap
 * rouvre le lien via [onResend].
 */
@Composable
internal fun DeliveryHistorySection(
    history: List<Pair<DeliveryRecord, Bitmap?>>,
    onResend: (DeliveryRecord) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Text(
            stringResource(R.string.gal_history_title),
            color = inkSoft,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(8.dp))
        // The pair is destructured into record and cover. The list order is kept as given, with no
        // sorting here.
        history.forEach { (record, cover) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .border(1.6.dp, hairline, RoundedCornerShape(14.dp))
                    .clickable { onResend(record) }
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(cloud),
                    contentAlignment = Alignment.Center,
                ) {
                    // With no cover, a QR-code icon fills the 40 dp square in its place.
                    if (cover != null) {
                        Image(cover.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else {
                        Icon(Icons.Outlined.QrCode2, null, Modifier.size(20.dp), tint = inkSoft)
                    }
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // The pattern shows the day without a leading zero, an abbreviated month name,
                    // a four-digit year and 24-hour time. It uses the device locale and the
                    // default time zone, and the formatter is built anew for each row on every
                    // composition.
                    val stamp = SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(Date(record.dateMs))
                    Text(stringResource(R.string.gal_link_stamp, stamp), color = ink, style = MaterialTheme.typography.titleMedium)
                    Text(
                        pluralStringResource(R.plurals.photos_sent, record.photoCount, record.photoCount),
                        color = inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
