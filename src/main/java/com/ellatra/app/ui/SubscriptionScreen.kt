/*
 * Renders the subscription screen as one scrolling column: a title or a settings header, depending
 * on onboarding, then the current-plan tile, five plan cards and a bottom action. The bottom
 * action has three states. In onboarding, a full-width button calls onContinue. Otherwise a cancel
 * link opens a confirmation dialog, and confirming replaces the link with a notice. Two remembered
 * flags drive these states: confirmCancel shows the dialog and cancelRecorded replaces the link.
 * PlanCard compares each card's title with trialLabel to outline the current plan, and it adds a
 * coming-soon line to cards that list features.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatra.app.R

/**
 * Abonnement : offre en cours ([trialLabel]), les offres, résiliation confirmée par dialogue.
 * En mode onboarding, pas de retour ni de résiliation : « continuer gratuitement » mène à [onContinue].
 */
@Composable
fun SubscriptionScreen(
    onBack: () -> Unit,
    onboarding: Boolean,
    onContinue: () -> Unit,
    trialLabel: String,
) {
    // Shows the AlertDialog below. The cancel link sets it, and every dialog button and any
    // dismissal clear it.
    var confirmCancel by remember { mutableStateOf(false) }
    // Only the dialog's confirm button sets this. It lives in remember, not saved state, so it
    // resets when the screen leaves composition.
    var cancelRecorded by remember { mutableStateOf(false) }
    // The whole screen scrolls, so the last plan cards and the bottom action stay reachable on
    // short displays.
    Column(
        Modifier.fillMaxSize().background(paper).statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        // Onboarding has no back target, so a plain title replaces the header that carries onBack.
        if (onboarding) {
            Text(stringResource(R.string.sub_plans), Modifier.padding(top = 20.dp, bottom = 14.dp), color = ink,
                fontSize = 22.sp, fontWeight = FontWeight.Medium)
        } else {
            SettingsHeader(stringResource(R.string.settings_nav_subscription), onBack)
        }
        // The tile appears only when trialLabel has non-whitespace text.
        if (trialLabel.isNotBlank()) FigureTile(stringResource(R.string.sub_current_plan), trialLabel, Modifier.fillMaxWidth())
        Text(stringResource(R.string.sub_test_phase), Modifier.padding(top = 8.dp), color = inkSoft, fontSize = 12.sp)

        SettingsCaption(stringResource(R.string.sub_plans))
        // trialLabel is passed to every card as current. A card is outlined only when its
        // displayed title equals it exactly, so a trialLabel equal to the localized free-plan name
        // outlines this card.
        PlanCard(stringResource(R.string.plan_free), stringResource(R.string.sub_free_price), stringResource(R.string.sub_free_desc), trialLabel)
        PlanCard(stringResource(R.string.plan_beta), stringResource(R.string.sub_beta_price), stringResource(R.string.sub_beta_desc), trialLabel)
        PlanCard(stringResource(R.string.plan_unlimited), stringResource(R.string.sub_illim_price), stringResource(R.string.sub_illim_desc), trialLabel)
        // The Pro and Studio titles are literals, not resources, so trialLabel must be exactly
        // "Pro" or "Studio" to outline them. Their non-empty feature lists make PlanCard add the
        // coming-soon line.
        PlanCard(
            "Pro", stringResource(R.string.sub_price_pro), stringResource(R.string.sub_pro_sub), trialLabel,
            listOf(R.string.sub_pro_f1, R.string.sub_pro_f2, R.string.sub_pro_f3, R.string.sub_pro_f4, R.string.sub_pro_f5, R.string.sub_pro_f6),
        )
        PlanCard(
            "Studio", stringResource(R.string.sub_price_studio), stringResource(R.string.sub_studio_sub), trialLabel,
            listOf(R.string.sub_studio_f1, R.string.sub_studio_f2, R.string.sub_studio_f3, R.string.sub_studio_f4, R.string.sub_studio_f5),
        )
        Text(stringResource(R.string.sub_change_anytime), Modifier.padding(top = 4.dp), color = inkSoft, fontSize = 12.sp)
        Spacer(Modifier.height(18.dp))

        // The branches exclude each other, and onboarding is checked first, so neither the cancel
        // link nor its notice appears during onboarding.
        if (onboarding) {
            Text(
                stringResource(R.string.sub_continue_free),
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ink).clickable(onClick = onContinue)
                    .padding(vertical = 16.dp),
                color = onInk, fontSize = 15.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
            )
        } else if (cancelRecorded) {
            // Replaces the cancel link once confirmed, so the dialog cannot be reopened while this
            // state lasts.
            Text(stringResource(R.string.sub_cancel_recorded), color = good, fontSize = 14.sp)
        } else {
            // Only opens the dialog; nothing is recorded until the confirm button is pressed.
            Text(stringResource(R.string.sub_cancel_title), Modifier.fillMaxWidth().clickable { confirmCancel = true }.padding(vertical = 12.dp),
                color = Bad, fontSize = 14.sp)
        }
        Spacer(Modifier.height(28.dp))
    }

    // Dismissing by back or by tapping outside acts like the keep button: it clears confirmCancel
    // and leaves cancelRecorded unchanged.
    if (confirmCancel) {
        AlertDialog(
            onDismissRequest = { confirmCancel = false },
            title = { Text(stringResource(R.string.sub_cancel_dialog)) },
            text = { Text(stringResource(R.string.sub_cancel_body)) },
            confirmButton = {
                TextButton({ confirmCancel = false; cancelRecorded = true }) {
                    Text(stringResource(R.string.sub_cancel_confirm), color = Bad)
                }
            },
            dismissButton = { TextButton({ confirmCancel = false }) { Text(stringResource(R.string.sub_keep)) } },
        )
    }
}

/** Carte d'une offre ; celle dont le nom est l'offre en cours est cerclée d'encre, celles qui ont une liste sont à venir. */
@Composable
private fun PlanCard(title: String, price: String, desc: String, current: String, features: List<Int> = emptyList()) {
    // Case-sensitive string equality. A match draws a 2 dp ink border, and any other card gets a 1
    // dp hairline border.
    val isCurrent = title == current
    // clip comes before border, so the content is cut to the same 14 dp rounded shape that the
    // border traces. The padding after border keeps 14 dp between the line and the text.
    Column(
        Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(RoundedCornerShape(14.dp))
            .border(if (isCurrent) 2.dp else 1.dp, if (isCurrent) ink else hairline, RoundedCornerShape(14.dp)).padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title the remaining width, which pushes the price to the right
            // end of the row.
            Text(title, Modifier.weight(1f), color = ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text(price, color = ink, fontSize = 14.sp)
        }
        Text(desc, color = inkSoft, fontSize = 12.sp)
        // Each entry is a string resource id, resolved here and prefixed with a middle dot.
        features.forEach { Text("· ${stringResource(it)}", color = ink, fontSize = 13.sp) }
        // This line depends only on the card having a feature list, not on which plan it is.
        if (features.isNotEmpty()) Text(stringResource(R.string.sub_coming_soon), Modifier.padding(top = 4.dp), color = brand, fontSize = 12.sp)
    }
}
