/*
 * Renders a wrapping row of delivery-channel chips followed by a round expand button, and edits
 * two states that the caller owns. Because invoke reads delivery and moreChannels, the composable
 * runs again whenever a click writes a new value to either. A chip click adds or removes one
 * channel from the selected set. The button flips whether the extra channels are listed.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.ellatra.app.R
import com.ellatra.app.domain.DeliveryChannel

internal class DeliveryChannelsContent(
    private val moreChannels: MutableState<Boolean>,
    private val delivery: MutableState<Set<DeliveryChannel>>,
) : @Composable () -> Unit {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    override fun invoke() {
        // The extra channels are only listed while the row is expanded
        val channels = buildList {
            add(DeliveryChannel.QR)
            add(DeliveryChannel.EMAIL)
            add(DeliveryChannel.WHATSAPP)
            // Collapsed shows 3 channels and expanded shows 7. Collapsing never removes hidden
            // channels from delivery, so a selected SMS stays selected while it is out of view.
            if (this@DeliveryChannelsContent.moreChannels.value) {
                add(DeliveryChannel.MESSENGER)
                add(DeliveryChannel.TELEGRAM)
                add(DeliveryChannel.SNAPCHAT)
                add(DeliveryChannel.SMS)
            }
        }
        // FlowRow wraps chips onto further lines, with 6dp horizontal gaps, rather than clipping
        // them.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (ch in channels) {
                // Only QR and EMAIL get an icon; every other channel passes null.
                val icon = when (ch) {
                    DeliveryChannel.QR -> Icons.Outlined.QrCode2
                    DeliveryChannel.EMAIL -> Icons.Outlined.MailOutline
                    else -> null
                }
                // Selection is checked against the current set on each recomposition. The click
                // handler is remembered per state object and channel, and it reads delivery.value
                // when clicked rather than when built.
                DeliveryChip(
                    label = ch.label,
                    icon = icon,
                    qr = ch == DeliveryChannel.QR,
                    selected = ch in this@DeliveryChannelsContent.delivery.value,
                    onClick = remember(this@DeliveryChannelsContent.delivery, ch) {
                        {
                            // A new set is built instead of mutating the old one, so the
                            // assignment registers as a state change. For example, clicking EMAIL
                            // when the set is {QR} gives {QR, EMAIL}, and clicking QR next gives
                            // {EMAIL}.
                            this@DeliveryChannelsContent.delivery.value =
                                if (ch in this@DeliveryChannelsContent.delivery.value) {
                                    this@DeliveryChannelsContent.delivery.value - ch
                                } else {
                                    this@DeliveryChannelsContent.delivery.value + ch
                                }
                        }
                    },
                )
            }
            // Because it comes after the loop, this 36dp circular toggle is always the last item
            // in the row.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .border(1.6.dp, hairline, CircleShape)
                    .clickable(
                        onClick = remember { { this@DeliveryChannelsContent.moreChannels.value = !this@DeliveryChannelsContent.moreChannels.value } },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The icon and its description switch together: a chevron with the collapse text
                // when expanded, and a plus with the add-apps text when collapsed.
                Icon(
                    imageVector = if (this@DeliveryChannelsContent.moreChannels.value) Icons.Filled.ChevronLeft else Icons.Filled.Add,
                    contentDescription = stringResource(if (this@DeliveryChannelsContent.moreChannels.value) R.string.np_collapse else R.string.np_add_apps),
                    modifier = Modifier.size(19.dp),
                    tint = inkSoft,
                )
            }
        }
    }
}
