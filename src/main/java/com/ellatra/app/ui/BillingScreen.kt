/*
 * Draws the photographer's billing page and defines the `FigureTile` card it uses for its two
 * totals. `BillingScreen` computes everything from the `projects` list on each composition and
 * keeps no state of its own. One sorted list of invoiced projects feeds both totals and the
 * history rows, so they always agree. The currency label comes from a string resource and is
 * appended after each number. `FigureTile` is internal, so it is visible across the module.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatra.app.R
import com.ellatra.app.domain.PaymentKind
import com.ellatra.app.domain.PhotographerProfile
import com.ellatra.app.domain.Project
import java.util.Calendar

/**
 * Facturation, calculée des projets : montant d'un projet facturé = photos × prix par photo.
 * « Ce mois-ci » compte les projets livrés créés ce mois (l'id porte l'heure de création),
 * « Encaissé » tous les projets livrés ; l'historique liste les projets facturés.
 */
@Composable
fun BillingScreen(
    profile: PhotographerProfile,
    projects: List<Project>,
    onBack: () -> Unit,
) {
    // Sorting uses the creation time parsed from the id, so the newest project comes first. An id
    // without a numeric suffix yields 0, which places that project last. The history below follows
    // this order.
    val invoiced = projects.filter { it.settings.invoicing }.sortedByDescending { createdAt(it) }
    // This one lambda serves both totals and every history row, so a row's amount always matches
    // what the tiles add up. For example, 40 photos at 5 per photo gives 200.
    val amount = { p: Project -> p.photoCount * p.settings.pricePerPhoto }
    // `now` is read once per composition. If the month changes while the screen stays open, the
    // total is only recomputed on the next recomposition.
    val now = Calendar.getInstance()
    // Year and month must both match: checking the month alone would also count the same month of
    // another year. A project whose id yields 0 is dated at the epoch, so it never counts here.
    val thisMonth = invoiced.filter { p ->
        p.delivered && Calendar.getInstance().apply { timeInMillis = createdAt(p) }
            .let { it.get(Calendar.YEAR) == now.get(Calendar.YEAR) && it.get(Calendar.MONTH) == now.get(Calendar.MONTH) }
    }.sumOf(amount)
    // This sum ignores creation date entirely. A project delivered in an earlier month therefore
    // counts here but not in the monthly tile.
    val collected = invoiced.filter { it.delivered }.sumOf(amount)
    val euro = stringResource(R.string.np_currency)
    val pay = profile.payment
    Column(
        Modifier.fillMaxSize().background(paper).statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        SettingsHeader(stringResource(R.string.settings_nav_billing), onBack)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Both tiles take weight 1f, so the row's width is split evenly between them.
            FigureTile(stringResource(R.string.bill_this_month), "$thisMonth $euro", Modifier.weight(1f))
            FigureTile(stringResource(R.string.bill_collected), "$collected $euro", Modifier.weight(1f))
        }
        Text(stringResource(R.string.bill_revenue_hint), Modifier.padding(top = 6.dp), color = inkSoft, fontSize = 12.sp)

        SettingsCaption(stringResource(R.string.bill_my_status))
        // The label comes from a resource id carried by the status value itself. Adding a status
        // therefore needs no change here.
        Text(stringResource(profile.status.labelRes), color = ink, fontSize = 15.sp)

        SettingsCaption(stringResource(R.string.bill_payment))
        Text(
            when (pay.preferred) {
                PaymentKind.PAYPAL -> "PayPal · ${pay.paypalEmail}"
                PaymentKind.IBAN -> "${stringResource(R.string.bill_pay_transfer)} · ${pay.iban}"
                PaymentKind.STRIPE -> stringResource(R.string.bill_pay_card)
            },
            color = ink, fontSize = 15.sp,
        )

        SettingsCaption(stringResource(R.string.bill_history))
        // The empty message is extra. With an empty list, the loop below simply draws no rows.
        if (invoiced.isEmpty()) {
            Text(stringResource(R.string.bill_no_invoice), color = inkSoft, fontSize = 14.sp)
        }
        invoiced.forEach { p ->
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(p.name, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                    Text(
                        "${p.dateLabel} · ${stringResource(if (p.delivered) R.string.bill_collected else R.string.bill_pay_todo)}",
                        color = inkSoft, fontSize = 12.sp,
                    )
                }
                Text("${amount(p)} $euro", color = ink, fontSize = 14.sp)
            }
        }
        Spacer(Modifier.height(14.dp))
        Text(stringResource(R.string.bill_pdf_hint), color = inkSoft, fontSize = 12.sp)
        Spacer(Modifier.height(28.dp))
    }
}

// Heure de création d'un projet, portée par son id « p<ms> » ; 0 si l'id n'en a pas.
private fun createdAt(p: Project): Long = p.id.removePrefix("p").toLongOrNull() ?: 0L

/** Chiffre clé en carte : libellé au-dessus, valeur en gros. */
@Composable
internal fun FigureTile(label: String, value: String, modifier: Modifier = Modifier) {
    // Clip comes before background, so the fill takes the rounded shape. Padding comes after it,
    // so the inner space stays filled.
    Column(modifier.clip(RoundedCornerShape(14.dp)).background(cloud).padding(14.dp)) {
        Text(label, color = inkSoft, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        Text(value, color = ink, fontSize = 22.sp, fontWeight = FontWeight.Medium)
    }
}
