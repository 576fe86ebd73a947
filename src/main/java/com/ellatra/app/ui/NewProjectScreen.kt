/*
 * Builds the form for creating a project, or for editing one when existing is given, and turns it
 * into a name, date, place, client and ProjectSettings handed to onCreate. Each form value lives
 * in its own MutableState owned by NewProjectScreen. The same holders go to the child content
 * classes, which write into them, and to NewProjectSubmitAction, which forwards them to
 * submitNewProject to read at submit time. Saving first looks for a stored rights attestation in
 * shared preferences; without one, the create button opens RightsAttestationDialog, and confirming
 * it submits again with attested set. SectionCap and PercentSlider are small layout helpers used
 * by the screen.
 */
package com.ellatra.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatra.app.R
import com.ellatra.app.data.DeliveryRecord
import com.ellatra.app.data.ProfileStore
import com.ellatra.app.domain.BillingIdentity
import com.ellatra.app.domain.BusinessStatus
import com.ellatra.app.domain.CaptureFormat
import com.ellatra.app.domain.DeliveryChannel
import com.ellatra.app.domain.Project
import com.ellatra.app.domain.ProjectSettings
import com.ellatra.app.domain.RightsMode
import com.ellatra.app.domain.WatermarkConfig
import com.ellatra.app.domain.WatermarkPosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Création (existing == null) ou modification d'un projet : identité, format, droits, facturation,
 * filigrane, livraison ; en modification, l'historique de ses livraisons. [onCreate] reçoit nom,
 * date, lieu, client et réglages tels que saisis.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewProjectScreen(
    onCreate: (String, String, String, String, ProjectSettings) -> Unit,
    onBack: () -> Unit,
    existing: Project? = null,
    previousDeliveries: List<DeliveryRecord> = emptyList(),
    onShowDelivery: (DeliveryRecord) -> Unit = {},
    onOpenLegal: (LegalDoc) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Loaded once per screen entry, and only its default price is used from it; the "my details"
    // link reloads the profile on each tap instead.
    val profile = remember { ProfileStore.load(context) }
    // Attestations are stored here as booleans, keyed by attestationKey.
    val prefs = remember { context.getSharedPreferences("gunther_attestations", Context.MODE_PRIVATE) }
    // For a new project, s is a fresh ProjectSettings, so every settings-based field starts from
    // that class's defaults.
    val s = existing?.settings ?: ProjectSettings()

    // Un état par valeur du formulaire, dans l'ordre où submitNewProject les lit.
    val name = remember(existing) { mutableStateOf(existing?.name ?: "") }
    // Every field is keyed on existing, so passing a different project rebuilds all of them from
    // it. Typed edits survive recomposition but not a change of project.
    val date = remember(existing) { mutableStateOf(existing?.dateLabel ?: "") }
    val place = remember(existing) { mutableStateOf(existing?.place ?: "") }
    val client = remember(existing) { mutableStateOf(existing?.client ?: "") }
    val format = remember(existing) { mutableStateOf(s.format) }
    val rights = remember(existing) { mutableStateOf(s.rights) }
    val invoicing = remember(existing) { mutableStateOf(s.invoicing) }
    // Nouveau projet : le prix par défaut des réglages.
    val price = remember(existing) { mutableStateOf((if (existing != null) s.pricePerPhoto else profile.defaultPricePerPhoto).toString()) }
    // The billing identity is kept while invoicing is off, and submitNewProject writes it into the
    // settings either way.
    val billName = remember(existing) { mutableStateOf(s.billing.name) }
    val siret = remember(existing) { mutableStateOf(s.billing.siret) }
    val address = remember(existing) { mutableStateOf(s.billing.address) }
    val vat = remember(existing) { mutableStateOf(s.billing.vat) }
    // vatRate and status have no input of their own on this screen; only the "my details" link
    // below changes them.
    val vatRate = remember(existing) { mutableStateOf(s.billing.vatRate) }
    val status = remember(existing) { mutableStateOf(s.status) }
    val wmEnabled = remember(existing) { mutableStateOf(s.watermark.enabled) }
    val wmLogo = remember(existing) { mutableStateOf(s.watermark.logoUri) }
    val wmPosition = remember(existing) { mutableStateOf(s.watermark.position) }
    val wmSize = remember(existing) { mutableStateOf(s.watermark.sizePct) }
    val wmOpacity = remember(existing) { mutableStateOf(s.watermark.opacityPct) }
    val delivery = remember(existing) { mutableStateOf(s.delivery) }

    // These three UI flags are remembered without a key, so they survive a change of existing.
    val moreChannels = remember { mutableStateOf(false) }
    val showDatePicker = remember { mutableStateOf(false) }
    val showAttestation = remember { mutableStateOf(false) }

    // Read during composition because the permission and location callbacks below are not
    // composable and cannot call stringResource.
    val locUnavailableMsg = stringResource(R.string.np_location_unavailable)
    // A denied permission shows the same toast as an unavailable location. On grant, locatePlace
    // receives the place state to fill.
    val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) locatePlace(context, scope, locUnavailableMsg, place)
        else Toast.makeText(context, locUnavailableMsg, Toast.LENGTH_SHORT).show()
    }
    // A cancelled pick returns null and keeps the current logo; a chosen image is stored as its
    // URI string.
    val logoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) wmLogo.value = uri.toString()
    }
    // produceState restarts whenever wmLogo.value changes and decodes on the IO dispatcher.
    // logoBitmap stays null while there is no logo and until decoding ends, which shows the
    // placeholder icon.
    val logoBitmap by produceState<ImageBitmap?>(null, wmLogo.value) {
        value = wmLogo.value?.let { path -> withContext(Dispatchers.IO) { loadLogoBitmap(path, context) } }
    }

    // L'attestation est demandée une fois par type d'usage (commercial / privé).
    val commercial = rights.value != RightsMode.NON_COMMERCIAL
    // The key follows the rights chosen right now. Switching from NON_COMMERCIAL to any other mode
    // moves from att_private to att_commercial, so an attestation given for one kind does not
    // cover the other.
    val attestationKey = if (commercial) "att_commercial" else "att_private"
    // Builds a fresh NewProjectSubmitAction on each call around the same holders, so it reads the
    // values current at the tap. It returns false when no attestation is found and nothing was
    // created.
    fun submit(attested: Boolean): Any? = NewProjectSubmitAction(
        onCreate, attested, attestationKey, prefs,
        name, date, place, client, format, rights, invoicing, price, billName, siret, address, vat,
        vatRate, status, wmEnabled, wmLogo, wmPosition, wmSize, wmOpacity, delivery,
    ).invoke()

    Box(Modifier.fillMaxSize().background(paper)) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            Row(Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                CircleButton(Icons.Filled.ChevronLeft, stringResource(R.string.back), onBack)
                Spacer(Modifier.width(12.dp))
                // The title tells edit from create by existing alone.
                Text(
                    if (existing != null) stringResource(R.string.np_edit) else stringResource(R.string.gvm_project_default),
                    color = ink,
                    style = MaterialTheme.typography.headlineSmall,
                )
            }

            // Receives the holders for name, client, place and date, plus the location launcher
            // and the flag that opens the date picker below.
            NewProjectFormFields(
                name, client, place, context, scope, locUnavailableMsg, askLocation, date, showDatePicker,
            ).invoke()

            SectionCap(R.string.np_cap_format)
            // Receives the format holder and writes the chosen CaptureFormat into it.
            FormatSegmentedContent(format).invoke()

            SectionCap(R.string.np_cap_rights)
            // Rights drives both the hint below and attestationKey above, so changing it can
            // decide whether saving asks for an attestation.
            Segmented(
                options = RightsMode.entries,
                selected = rights.value,
                label = { stringResource(it.labelRes) },
                onSelect = { rights.value = it },
            )
            Spacer(Modifier.height(6.dp))
            Text(stringResource(rights.value.hintRes), color = inkSoft, fontSize = 12.sp)

            SectionCap(R.string.np_cap_billing)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.np_attach_invoice), Modifier.weight(1f), color = ink, fontSize = 14.sp)
                InkToggle(checked = invoicing.value, onToggle = { invoicing.value = !invoicing.value })
            }
            // The price and billing fields show only while invoicing is on; hiding them keeps
            // their values.
            if (invoicing.value) {
                Spacer(Modifier.height(8.dp))
                // Kept as raw text. submitNewProject trims it and falls back to 0 when it is not a
                // whole number, so " 15 " gives 15, while "12.5" or "" gives 0.
                FormField(
                    value = price.value,
                    onValueChange = { price.value = it },
                    label = stringResource(R.string.np_price_per_photo) + " (" + stringResource(R.string.np_currency) + ")",
                    keyboardType = KeyboardType.Number,
                )

                SectionCap(R.string.np_cap_identity)
                Text(
                    stringResource(R.string.np_my_details),
                    Modifier.clickable {
                        // Mes coordonnées : l'identité de facturation et le statut du profil.
                        val p = ProfileStore.load(context)
                        // Reloaded on each tap rather than read from profile, so details saved
                        // since the screen opened are picked up. Any billing text already typed is
                        // replaced.
                        billName.value = p.billing.name
                        siret.value = p.billing.siret
                        address.value = p.billing.address
                        vat.value = p.billing.vat
                        vatRate.value = p.billing.vatRate
                        status.value = p.status
                    }.padding(vertical = 4.dp),
                    color = brand,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(6.dp))
                FormField(value = billName.value, onValueChange = { billName.value = it }, label = stringResource(R.string.np_field_company))
                Spacer(Modifier.height(8.dp))
                FormField(value = siret.value, onValueChange = { siret.value = it }, label = stringResource(R.string.np_field_siret))
                Spacer(Modifier.height(8.dp))
                FormField(value = address.value, onValueChange = { address.value = it }, label = stringResource(R.string.np_field_address))
                Spacer(Modifier.height(8.dp))
                FormField(value = vat.value, onValueChange = { vat.value = it }, label = stringResource(R.string.np_field_vat))
            }

            Spacer(Modifier.height(22.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.np_cap_watermark), Modifier.weight(1f), color = inkSoft, style = MaterialTheme.typography.labelSmall)
                // Only wmEnabled is handed over. The logo, position, size and opacity controls
                // below show only while it is true.
                WatermarkToggleContent(wmEnabled).invoke()
            }
            if (wmEnabled.value) {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(cloud)
                            .border(1.dp, hairline, RoundedCornerShape(10.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Copied to a local because a delegated property cannot be smart-cast to
                        // non-null.
                        val logo = logoBitmap
                        if (logo != null) Image(logo, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                        else Icon(Icons.Outlined.Image, null, Modifier.size(20.dp), tint = inkSoft)
                    }
                    Spacer(Modifier.width(12.dp))
                    Text(
                        stringResource(if (wmLogo.value == null) R.string.np_logo else R.string.np_logo_change),
                        Modifier.clickable { logoPicker.launch("image/*") }.padding(vertical = 6.dp),
                        color = brand,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.np_position), color = inkSoft, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                // Grille 3x3 des ancrages, dans l'ordre de WatermarkPosition.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // chunked(3) splits the entries into rows of three, with a shorter last row if
                    // the count is not a multiple of three. The cell equal to wmPosition is filled
                    // with ink, and tapping a cell stores its entry.
                    WatermarkPosition.entries.chunked(3).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            row.forEach { pos ->
                                Box(
                                    Modifier.size(width = 34.dp, height = 24.dp).clip(RoundedCornerShape(6.dp))
                                        .background(if (pos == wmPosition.value) ink else cloud)
                                        .border(1.dp, hairline, RoundedCornerShape(6.dp))
                                        .clickable { wmPosition.value = pos },
                                )
                            }
                        }
                    }
                }
                // The slider limits size to 5–60 % and opacity to 10–100 %.
                PercentSlider(R.string.np_size, wmSize, 5f..60f)
                PercentSlider(R.string.np_opacity, wmOpacity, 10f..100f)
            }

            SectionCap(R.string.np_cap_delivery)
            // Receives both the flag for showing more channels and the set of chosen channels.
            DeliveryChannelsContent(moreChannels, delivery).invoke()

            // The history shows only when editing and there are past deliveries. Each record is
            // paired with null, and a resend passes the record to onShowDelivery.
            if (existing != null && previousDeliveries.isNotEmpty()) {
                Spacer(Modifier.height(22.dp))
                DeliveryHistorySection(history = previousDeliveries.map { it to null }, onResend = onShowDelivery)
            }

            Spacer(Modifier.height(24.dp))
            // The first tap submits without attestation. A false result means nothing is stored
            // for the current key, so the dialog opens instead of saving.
            Text(
                stringResource(if (existing != null) R.string.np_save else R.string.np_create),
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(ink)
                    .clickable { if (submit(false) == false) showAttestation.value = true }
                    .padding(vertical = 14.dp),
                color = onInk,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
        }

        // Confirming hides the dialog and submits with attested true, which records the key and
        // saves; cancelling saves nothing.
        if (showAttestation.value) {
            RightsAttestationDialog(
                commercial = commercial,
                onConfirm = {
                    showAttestation.value = false
                    submit(true)
                },
                onCancel = { showAttestation.value = false },
                onOpenLegal = onOpenLegal,
            )
        }
    }

    // This dialog is drawn outside the Box, over the screen. Its picker state is remembered inside
    // this branch, so it starts with no selection each time the dialog opens.
    if (showDatePicker.value) {
        val pickerState = rememberDatePickerState()
        // Pressing OK with no day selected leaves date unchanged and just closes.
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                TextButton(onClick = {
                    // Même forme que les dates que la liste de projets sait trier ("12 mars 2024").
                    // Le sélecteur rend le jour choisi à minuit UTC : lu en UTC, quel que soit le fuseau.
                    pickerState.selectedDateMillis?.let {
                        // For example, picking the 5th yields midnight UTC on the 5th. Formatted
                        // in a zone behind UTC this would print the 4th; formatted in UTC it
                        // prints the 5th. Month names follow the device locale.
                        date.value = SimpleDateFormat("d MMM yyyy", Locale.getDefault())
                            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(it))
                    }
                    showDatePicker.value = false
                }) { Text(stringResource(R.string.action_ok), color = ink) }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker.value = false }) {
                    Text(stringResource(R.string.action_cancel), color = ink)
                }
            },
        ) {
            DatePicker(state = pickerState)
        }
    }
}

/**
 * A section heading with 22 dp above it and 8 dp below; res is a string resource id.
 */
@Composable
private fun SectionCap(res: Int) {
    Spacer(Modifier.height(22.dp))
    Text(stringResource(res), color = inkSoft, style = MaterialTheme.typography.labelSmall)
    Spacer(Modifier.height(8.dp))
}

/**
 * Shows the stored integer percent and writes the slider position back rounded, so 12.6 stores 13.
 * The state is written only from the slider, within range.
 */
@Composable
private fun PercentSlider(label: Int, state: MutableState<Int>, range: ClosedFloatingPointRange<Float>) {
    Spacer(Modifier.height(10.dp))
    Row(Modifier.fillMaxWidth()) {
        Text(stringResource(label), Modifier.weight(1f), color = inkSoft, fontSize = 12.sp)
        Text("${state.value} %", color = ink, fontSize = 12.sp)
    }
    Slider(
        value = state.value.toFloat(),
        onValueChange = { state.value = it.roundToInt() },
        valueRange = range,
        colors = SliderDefaults.colors(thumbColor = ink, activeTrackColor = ink, inactiveTrackColor = hairline),
    )
}

/**
 * Enregistrement du formulaire : lit ses états et appelle [onCreate] (nom, date, lieu, client,
 * réglages). Sans attestation pour ce type d'usage ([attested] faux et rien dans [prefs] sous
 * [attestationKey]), ne crée rien et rend false : l'écran ouvre alors l'attestation.
 */
@Suppress("UNCHECKED_CAST")
internal fun submitNewProject(
    onCreate: Function5<*, *, *, *, *, *>,
    attested: Boolean,
    attestationKey: String,
    prefs: SharedPreferences,
    name: MutableState<*>,
    date: MutableState<*>,
    place: MutableState<*>,
    client: MutableState<*>,
    format: MutableState<*>,
    rights: MutableState<*>,
    invoicing: MutableState<*>,
    price: MutableState<*>,
    billName: MutableState<*>,
    siret: MutableState<*>,
    address: MutableState<*>,
    vat: MutableState<*>,
    vatRate: MutableState<*>,
    status: MutableState<*>,
    wmEnabled: MutableState<*>,
    wmLogo: MutableState<*>,
    wmPosition: MutableState<*>,
    wmSize: MutableState<*>,
    wmOpacity: MutableState<*>,
    delivery: MutableState<*>,
): Boolean {
    // With attested false and no stored true under the key, this returns before any write, so
    // preferences and onCreate are both untouched.
    if (!attested && !prefs.getBoolean(attestationKey, false)) return false
    // Written before onCreate runs, on every submit that gets this far, so later saves of the same
    // kind skip the dialog.
    prefs.edit().putBoolean(attestationKey, true).apply()
    // Each value is cast to the type its holder was created with in NewProjectScreen. A holder of
    // another type throws ClassCastException here, after the key is stored but before onCreate.
    val settings = ProjectSettings(
        format = format.value as CaptureFormat,
        rights = rights.value as RightsMode,
        invoicing = invoicing.value as Boolean,
        status = status.value as BusinessStatus,
        pricePerPhoto = (price.value as String).trim().toIntOrNull() ?: 0,
        billing = BillingIdentity(
            name = billName.value as String,
            siret = siret.value as String,
            address = address.value as String,
            vat = vat.value as String,
            vatRate = vatRate.value as Int,
        ),
        watermark = WatermarkConfig(
            enabled = wmEnabled.value as Boolean,
            logoUri = wmLogo.value as String?,
            position = wmPosition.value as WatermarkPosition,
            sizePct = wmSize.value as Int,
            opacityPct = wmOpacity.value as Int,
        ),
        delivery = delivery.value as Set<DeliveryChannel>,
    )
    (onCreate as (String, String, String, String, ProjectSettings) -> Unit)(
        name.value as String, date.value as String, place.value as String, client.value as String, settings,
    )
    // true tells the screen the project was handed to onCreate, so it does not open the
    // attestation.
    return true
}
