/*
 * Draws a full-screen maintenance notice as one composable: a fixed brand heading, a title chosen
 * from three string resources, the message text, and then zero, one or two tappable text actions.
 * The title and the actions depend on the suspended and isDevice flags, which are checked in a
 * different order for each. The caller supplies both callbacks and decides what retry or transfer
 * actually do.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatra.app.R

/**
 * Full-screen maintenance takeover. Renders the given label, or a default
 * message when it is blank, plus — when [isDevice] is set — a transfer action
 * alongside a secondary retry.
 *
 * @param suspended shows the suspension title and offers no retry action.
 */
@Composable
fun MaintenanceScreen(
    label: String,
    suspended: Boolean,
    onRetry: () -> Unit,
    isDevice: Boolean = false,
    onTransfer: () -> Unit = {},
) {
    // The background is applied before statusBarsPadding, so the fill extends behind the status
    // bar while the content is inset below it and then by a further 28dp.
    Box(
        Modifier
            .fillMaxSize()
            .background(paper)
            .statusBarsPadding()
            .padding(28.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "Gunther",
                color = brand,
                fontSize = 40.sp,
                fontFamily = berkshire
            )
            Spacer(Modifier.height(20.dp))
            // The suspended flag is checked before isDevice, so when both are true the suspension
            // title is shown.
            Text(
                when {
                    suspended -> stringResource(R.string.maintenance_suspended_title)
                    isDevice -> stringResource(R.string.maintenance_device_title)
                    else -> stringResource(R.string.maintenance_title)
                },
                color = ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(10.dp))
            // ifBlank also treats whitespace-only labels as blank, so a label of "  " falls back
            // to the default message.
            Text(
                label.ifBlank { stringResource(R.string.maintenance_default) },
                color = inkSoft,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
            // The actions branch on isDevice first, so when both flags are set this branch still
            // renders and still includes the retry link. The suspended check only removes retry
            // when isDevice is false.
            if (isDevice) {
                // Transfer is the primary action; retry stays as a secondary one.
                Spacer(Modifier.height(26.dp))
                // A 999dp corner radius is larger than half the button height, so the shape clamps
                // to a full pill. Clipping before the background makes the fill follow that shape,
                // and clickable before padding makes the padded area tappable.
                Text(
                    stringResource(R.string.maintenance_device_transfer),
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(ink)
                        .clickable(onClick = onTransfer)
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                    color = onInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(14.dp))
                // Retry here is unfilled text with an 8dp padded touch area, which keeps it
                // visually secondary to the filled transfer pill above.
                Text(
                    stringResource(R.string.maintenance_retry),
                    modifier = Modifier
                        .clickable(onClick = onRetry)
                        .padding(8.dp),
                    color = inkSoft,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            } else if (!suspended) {
                // Suspended screens get no retry action.
                Spacer(Modifier.height(26.dp))
                // This uses the same pill styling as the transfer button because retry is the only
                // action in this case.
                Text(
                    stringResource(R.string.maintenance_retry),
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(ink)
                        .clickable(onClick = onRetry)
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                    color = onInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
