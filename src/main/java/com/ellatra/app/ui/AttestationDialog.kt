/*
 * Shows a modal rights attestation over a dimmed backdrop and only lets the user confirm once the
 * attestation box is ticked. The ticked state lives only inside RightsAttestationDialog, which
 * passes it and a toggle lambda to the stateless CheckRow. The caller learns the outcome only
 * through onConfirm or onCancel, and onCancel fires from either the backdrop or the cancel button.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatra.app.R

/**
 * Attestation de droits à cocher avant confirmation.
 * [commercial] choisit les textes commerciaux ou privés ; le lien ouvre
 * [LegalDoc.DROIT_IMAGE] via [onOpenLegal].
 */
@Composable
internal fun RightsAttestationDialog(
    commercial: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    onOpenLegal: (LegalDoc) -> Unit,
) {
    // Held in remember, so it starts false each time the dialog enters composition. It is not
    // hoisted, so a caller cannot preset or read it.
    var checked by remember { mutableStateOf(false) }
    // The scrim covers the whole screen, and a tap anywhere outside the card calls onCancel. A
    // null indication means no ripple is drawn over the backdrop.
    Box(
        Modifier.fillMaxSize().background(ink.copy(alpha = 0.35f))
            .clickable(remember { MutableInteractionSource() }, null) { onCancel() },
        contentAlignment = Alignment.Center,
    ) {
        // The empty clickable swallows taps on the card so they never reach the scrim handler.
        // Without it, tapping text or padding would cancel the dialog. The outer 24dp padding sets
        // the margin before clipping, and the inner 22dp padding insets the content.
        Column(
            Modifier.fillMaxWidth().padding(24.dp)
                .clip(RoundedCornerShape(22.dp)).background(paper)
                .clickable(remember { MutableInteractionSource() }, null) { }
                .padding(22.dp),
        ) {
            Text(
                stringResource(R.string.att_title),
                color = ink, fontSize = 19.sp, fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(if (commercial) R.string.att_desc_commercial else R.string.att_desc_private),
                color = inkSoft, fontSize = 13.sp,
            )
            Spacer(Modifier.height(16.dp))
            // The toggle inverts the local state here, since CheckRow keeps no state of its own.
            CheckRow(checked, onToggle = { checked = !checked }) {
                Text(
                    stringResource(if (commercial) R.string.att_certify_commercial else R.string.att_certify_private),
                    color = ink, fontSize = 13.sp,
                )
            }
            Spacer(Modifier.height(4.dp))
            // A start padding of 34dp equals CheckRow's 22dp box plus its 12dp spacer, so the link
            // lines up under the attestation text.
            Text(
                stringResource(R.string.att_see_model),
                modifier = Modifier.padding(start = 34.dp).clickable { onOpenLegal(LegalDoc.DROIT_IMAGE) },
                color = brand, fontSize = 12.5.sp, fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(20.dp))
            // Both buttons take weight(1f), so they split the remaining width equally around the
            // 10dp gap.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                        .border(1.6.dp, hairline, RoundedCornerShape(12.dp))
                        .clickable { onCancel() }.padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(stringResource(R.string.action_cancel), color = ink, fontSize = 14.sp)
                }
                // With enabled = checked, taps are ignored until the box is ticked, and the 0.4
                // alpha background marks that state. Unticking disables the button again.
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                        .background(if (checked) ink else ink.copy(alpha = 0.4f))
                        .clickable(enabled = checked) { onConfirm() }.padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(stringResource(R.string.att_confirm),
                        color = onInk, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}

/**
 * Renders a checkbox row whose whole surface is the tap target. The caller owns checked and
 * decides what onToggle does.
 */
@Composable
internal fun CheckRow(
    checked: Boolean,
    onToggle: () -> Unit,
    content: @Composable () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .clickable(remember { MutableInteractionSource() }, null) { onToggle() }
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.size(22.dp).clip(RoundedCornerShape(6.dp))
                .background(if (checked) ink else paper)
                .border(1.6.dp, if (checked) ink else hairline, RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The check icon is drawn only when checked, and R.string.att_checked supplies its
            // content description.
            if (checked) Icon(Icons.Filled.Check, stringResource(R.string.att_checked), tint = onInk, modifier = Modifier.size(15.dp))
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the content the width left after the box and spacer, so long text wraps
        // beside the box, top-aligned with it.
        Box(Modifier.weight(1f), content = { content() }, contentAlignment = Alignment.TopStart)
    }
}
