/*
 * Shows the settings screen: account summary, identity and logo, protection mark, social links,
 * theme, language, project defaults, payment, online space, offline storage, navigation links,
 * legal texts, sign-out and account deletion. SettingsScreen builds a
 * SettingsScreenRecomposeLambda with its arguments and invokes it with the current composer.
 * settingsScreenRecompose takes those arguments as untyped functions, casts them back and runs
 * SettingsContent. SettingsContent holds text fields seeded from the profile and rebuilds an
 * edited profile on each composition. Typing pushes that profile through onUpdate once it differs,
 * while choices and toggles call onUpdate directly with edited plus the change. Storage figures
 * are loaded through produceState and reloaded by bumping usageTick after each clear.
 */
package com.ellatra.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatra.app.R
import com.ellatra.app.data.LocaleStore
import com.ellatra.app.domain.BusinessStatus
import com.ellatra.app.domain.PaymentKind
import com.ellatra.app.domain.PhotographerProfile
import com.ellatra.app.domain.Project
import com.ellatra.app.domain.ProtectionMark
import com.ellatra.app.domain.SocialPlatform
import com.ellatra.app.domain.ThemeMode
import com.ellatra.app.domain.displayText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// Budgets de stockage hors ligne proposés, en Mo.
private val cacheBudgets = listOf(512 to R.string.size_512mb, 1024 to R.string.size_1gb, 2048 to R.string.size_2gb, 5120 to R.string.size_5gb)

/** Réglages : compte, identité, apparence, langue, facturation, paiement, espace en ligne, stockage, liens. */
@Composable
fun SettingsScreen(
    profile: PhotographerProfile,
    onUpdate: (PhotographerProfile) -> Unit,
    onBack: () -> Unit,
    onOpenBilling: () -> Unit,
    onOpenStats: () -> Unit,
    onOpenSubscription: () -> Unit,
    onOpenGuide: () -> Unit,
    onOpenPresentation: () -> Unit,
    supabaseUrl: String,
    supabaseAnonKey: String,
    supabaseConfigured: Boolean,
    onSaveSupabase: (String, String) -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: () -> Unit,
    isAdmin: Boolean,
    trialLabel: String,
    onOpenAdmin: () -> Unit,
    offlineCacheMB: Int,
    onOfflineCacheMB: (Int) -> Unit,
    offlineCacheInfo: () -> Pair<Long, Int>,
    onClearOfflineCache: () -> Unit,
    projects: List<Project>,
    projectCacheInfo: (String) -> Long,
    onClearProjectCache: (String) -> Unit,
) {
    // L'écran passe par sa lambda de recomposition, lancée avec le composer courant à chaque
    // (re)composition ; ses drapeaux et son masque de défauts restent à zéro.
    SettingsScreenRecomposeLambda(
        profile, onUpdate, onBack, onOpenBilling, onOpenStats, onOpenSubscription, onOpenGuide,
        onOpenPresentation, supabaseUrl, supabaseAnonKey, supabaseConfigured, onSaveSupabase, onSignOut,
        onDeleteAccount, isAdmin, trialLabel, onOpenAdmin, offlineCacheMB, onOfflineCacheMB, offlineCacheInfo,
        onClearOfflineCache, projects, projectCacheInfo, onClearProjectCache, 0, 0, 0, 0,
    ).invoke(currentComposer, 0)
}

/**
 * Corps que lance SettingsScreenRecomposeLambda : dessine les réglages avec les arguments qu'elle
 * tient, dans le composer qu'elle passe. Les mots de drapeaux et le masque de défauts ne servent
 * qu'au code que Compose génère ; le contenu, lambda composable, garde son propre groupe.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun settingsScreenRecompose(
    profile: PhotographerProfile,
    onUpdate: Function1<*, *>,
    onBack: Function0<*>,
    onOpenBilling: Function0<*>,
    onOpenStats: Function0<*>,
    onOpenSubscription: Function0<*>,
    onOpenGuide: Function0<*>,
    onOpenPresentation: Function0<*>,
    supabaseUrl: String,
    supabaseAnonKey: String,
    supabaseConfigured: Boolean,
    onSaveSupabase: Function2<*, *, *>,
    onSignOut: Function0<*>,
    onDeleteAccount: Function0<*>,
    flag2: Boolean,
    text3: String,
    onOpenAdmin: Function0<*>,
    offlineCacheMB: Int,
    onOfflineCacheMB: Function1<*, *>,
    offlineCacheInfo: Function0<*>,
    onClearOfflineCache: Function0<*>,
    projects: List<*>,
    projectCacheInfo: Function1<*, *>,
    onClearProjectCache: Function1<*, *>,
    changed: Int,
    changed1: Int,
    changed2: Int,
    defaultMask: Int,
    composer: Composer,
    changedFlags: Int,
): Any? {
    // The casts restore the types SettingsContent expects. On the JVM a cast to a function type
    // checks only the arity, so the argument types depend on the same callbacks that
    // SettingsScreen received being passed in. The lambda is then called in its compiled
    // (Composer, Int) form with changedFlags.
    val content: @Composable () -> Unit = {
        SettingsContent(
            profile, onUpdate as (PhotographerProfile) -> Unit, onBack as () -> Unit, onOpenBilling as () -> Unit,
            onOpenStats as () -> Unit, onOpenSubscription as () -> Unit, onOpenGuide as () -> Unit, onOpenPresentation as () -> Unit,
            supabaseUrl, supabaseAnonKey, supabaseConfigured, onSaveSupabase as (String, String) -> Unit, onSignOut as () -> Unit,
            onDeleteAccount as () -> Unit, flag2, text3, onOpenAdmin as () -> Unit, offlineCacheMB, onOfflineCacheMB as (Int) -> Unit,
            offlineCacheInfo as () -> Pair<Long, Int>, onClearOfflineCache as () -> Unit, projects as List<Project>,
            projectCacheInfo as (String) -> Long, onClearProjectCache as (String) -> Unit,
        )
    }
    // Une lambda composable se compile en (Composer, Int) -> Unit : on l'appelle ainsi.
    return (content as Any as (Composer, Int) -> Unit).invoke(composer, changedFlags)
}

/**
 * Draws the whole screen. The opt-in is for FlowRow, used by the social chips.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SettingsContent(
    profile: PhotographerProfile,
    onUpdate: (PhotographerProfile) -> Unit,
    onBack: () -> Unit,
    onOpenBilling: () -> Unit,
    onOpenStats: () -> Unit,
    onOpenSubscription: () -> Unit,
    onOpenGuide: () -> Unit,
    onOpenPresentation: () -> Unit,
    supabaseUrl: String,
    supabaseAnonKey: String,
    supabaseConfigured: Boolean,
    onSaveSupabase: (String, String) -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: () -> Unit,
    isAdmin: Boolean,
    trialLabel: String,
    onOpenAdmin: () -> Unit,
    offlineCacheMB: Int,
    onOfflineCacheMB: (Int) -> Unit,
    offlineCacheInfo: () -> Pair<Long, Int>,
    onClearOfflineCache: () -> Unit,
    projects: List<Project>,
    projectCacheInfo: (String) -> Long,
    onClearProjectCache: (String) -> Unit,
) {
    // The context is needed for LocaleStore, logo decoding, recreating the activity and starting
    // the mail intent.
    val context = LocalContext.current
    // Champs saisis, partis du profil ; le profil édité repart par onUpdate dès qu'il diffère.
    val name = remember { mutableStateOf(profile.displayName) }
    // These remembers have no key: they read the profile only on first composition, so a profile
    // changed later from elsewhere does not refill them.
    val email = remember { mutableStateOf(profile.email) }
    val brandName = remember { mutableStateOf(profile.brandName) }
    val socials = remember { mutableStateOf(profile.socials) }
    val billName = remember { mutableStateOf(profile.billing.name) }
    val siret = remember { mutableStateOf(profile.billing.siret) }
    val address = remember { mutableStateOf(profile.billing.address) }
    val vat = remember { mutableStateOf(profile.billing.vat) }
    // The VAT rate and price are kept as text so a field can be empty while typing; they are
    // parsed only when edited is built.
    val vatRate = remember { mutableStateOf(profile.billing.vatRate.toString()) }
    val price = remember { mutableStateOf(profile.defaultPricePerPhoto.toString()) }
    val paypal = remember { mutableStateOf(profile.payment.paypalEmail) }
    val iban = remember { mutableStateOf(profile.payment.iban) }
    // The online space URL and key are not part of the profile. They leave this screen only
    // through the save callback given to SupabaseSettingsContent.
    val supaUrl = remember { mutableStateOf(supabaseUrl) }
    val supaKey = remember { mutableStateOf(supabaseAnonKey) }
    // Un nombre vide ou illisible garde la valeur du profil.
    val edited = profile.copy(
        displayName = name.value,
        email = email.value,
        brandName = brandName.value,
        socials = socials.value,
        billing = profile.billing.copy(
            name = billName.value, siret = siret.value, address = address.value, vat = vat.value,
            vatRate = vatRate.value.toIntOrNull() ?: profile.billing.vatRate,
        ),
        defaultPricePerPhoto = price.value.toIntOrNull() ?: profile.defaultPricePerPhoto,
        payment = profile.payment.copy(paypalEmail = paypal.value, iban = iban.value),
    )
    // Relancé par la saisie seule : un profil changé ailleurs (synchro) n'est pas réécrit.
    LaunchedEffect(
        name.value, email.value, brandName.value, socials.value, billName.value, siret.value, address.value,
        vat.value, vatRate.value, price.value, paypal.value, iban.value,
    ) { if (edited != profile) onUpdate(edited) }

    // A cancelled pick returns null and changes nothing. A picked URI is stored as a string on
    // edited, so any pending typed fields are saved along with it.
    val logoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        if (it != null) onUpdate(edited.copy(logoUri = it.toString()))
    }
    // The logo is decoded on IO and reloaded only when logoUri changes. It stays null when there
    // is no logo, and the tile then shows "+".
    val logo by produceState<ImageBitmap?>(null, profile.logoUri) {
        value = profile.logoUri?.let { withContext(Dispatchers.IO) { loadLogoBitmap(it, context) } }
    }
    // Relu après chaque vidage.
    var usageTick by remember { mutableIntStateOf(0) }
    // This scope runs the wait after clearing one project's cache.
    val scope = rememberCoroutineScope()
    // Holds the (bytes, photo count) pair from loadOfflineUsage, starting at 0 and 0. It runs
    // again each time usageTick changes.
    val usage by produceState(0L to 0, usageTick) { loadOfflineUsage(offlineCacheInfo) }
    // The per-project sizes are reloaded when the project list or the tick changes, and start as
    // an empty list.
    val projectUsage by produceState(emptyList<Pair<Project, Long>>(), projects, usageTick) {
        loadProjectUsage(projects, projectCacheInfo)
    }
    // These flags open the two confirmation dialogs, which are declared after the Box.
    val confirmLogout = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    // A non-null document opens LegalOverlay on top of the column.
    var legalDoc by remember { mutableStateOf<LegalDoc?>(null) }

    // The Box lets LegalOverlay cover the scrolled column, while the dialogs are emitted outside
    // it.
    Box(Modifier.fillMaxSize().background(paper)) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            SettingsHeader(stringResource(R.string.settings_title), onBack)
            // Compte.
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(cloud).padding(16.dp),
            ) {
                // The header reads the profile, not the typed field, so it changes only once
                // onUpdate has delivered a new profile. A blank name shows the default account
                // label.
                Text(profile.displayName.ifBlank { stringResource(R.string.settings_account_default) },
                    color = ink, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                // The email line and the trial label appear only when not blank.
                if (profile.email.isNotBlank()) Text(profile.email, color = inkSoft, fontSize = 13.sp)
                if (trialLabel.isNotBlank()) Text(trialLabel, color = brand, fontSize = 12.sp)
            }
            Spacer(Modifier.height(12.dp))

            // The identity fields live in SettingsContent's state, not in ExpandRow, so closing
            // the section keeps what was typed.
            ExpandRow(stringResource(R.string.settings_identity_title), stringResource(R.string.settings_identity_sub)) {
                SetField(name.value, { name.value = it }, stringResource(R.string.settings_last_name))
                SetField(email.value, { email.value = it }, stringResource(R.string.settings_email), keyboardType = KeyboardType.Email)
                SetField(brandName.value, { brandName.value = it }, stringResource(R.string.settings_company_name))
                // Logo : choisir / changer / retirer.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(56.dp).clip(RoundedCornerShape(12.dp)).background(cloud)
                            .border(1.6.dp, hairline, RoundedCornerShape(12.dp))
                            .clickable { logoPicker.launch("image/*") },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Shows the cropped logo when it is loaded; otherwise a "+" placeholder.
                        logo?.let { Image(it, stringResource(R.string.settings_my_logo), Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                            ?: Text("+", color = inkSoft, fontSize = 20.sp)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.settings_my_logo), color = ink, fontSize = 14.sp)
                        Text(stringResource(R.string.settings_logo_sub), color = inkSoft, fontSize = 12.sp)
                        Row {
                            Text(stringResource(R.string.np_logo_change), Modifier.clickable { logoPicker.launch("image/*") }.padding(vertical = 4.dp),
                                color = ink, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                            // The remove link appears only while a logo is stored, and sets
                            // logoUri to null on edited.
                            if (profile.logoUri != null) {
                                Spacer(Modifier.width(14.dp))
                                Text(stringResource(R.string.settings_remove), Modifier.clickable { onUpdate(edited.copy(logoUri = null)) }.padding(vertical = 4.dp),
                                    color = Bad, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                }
                // Marque de protection : texte (nom de marque) ou logo.
                SettingsCaption(stringResource(R.string.settings_protection_cap))
                Text(stringResource(R.string.settings_protection_desc), color = inkSoft, fontSize = 12.sp)
                // TEXT gets the text label, and any other entry gets the logo label. Selecting
                // saves edited with the new mark.
                Segmented(
                    options = ProtectionMark.entries,
                    selected = profile.protectionMark,
                    label = { stringResource(if (it == ProtectionMark.TEXT) R.string.settings_protection_text else R.string.np_logo) },
                    onSelect = { onUpdate(edited.copy(protectionMark = it)) },
                )
                // The preview uses the brand name as typed, not the saved profile, and falls back
                // to the placeholder when it is blank.
                if (profile.protectionMark == ProtectionMark.TEXT) {
                    Text(brandName.value.ifBlank { stringResource(R.string.settings_protection_text_placeholder) }, color = ink, fontSize = 14.sp)
                    Text(stringResource(R.string.settings_protection_text_note), color = inkSoft, fontSize = 12.sp)
                } else {
                    Text(stringResource(R.string.settings_protection_logo_note), color = inkSoft, fontSize = 12.sp)
                }
                // Réseaux sociaux, puis ceux qu'on peut encore ajouter.
                SettingsCaption(stringResource(R.string.settings_socials_cap))
                // Each row captures its index i. Editing replaces element i in a copied list, and
                // the close icon filters that index out. Example: removing index 1 of three links
                // leaves the former elements 0 and 2.
                socials.value.forEachIndexed { i, link ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(link.platform.displayText(), Modifier.width(86.dp), color = ink, fontSize = 13.sp)
                        SetField(
                            link.handle,
                            { v -> socials.value = socials.value.toMutableList().also { it[i] = link.copy(handle = v) } },
                            stringResource(if (link.platform == SocialPlatform.WEBSITE) R.string.settings_social_web_hint else R.string.settings_social_handle_hint),
                            Modifier.weight(1f),
                        )
                        Icon(Icons.Filled.Close, stringResource(R.string.settings_remove),
                            Modifier.size(36.dp).clip(CircleShape).clickable { socials.value = socials.value.filterIndexed { j, _ -> j != i } }.padding(8.dp),
                            tint = inkSoft)
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only platforms not already in the list are offered. Example: once a WEBSITE
                    // link exists, WEBSITE is no longer suggested.
                    SuggestedPlatformChips(SocialPlatform.entries.filter { p -> socials.value.none { it.platform == p } }, socials)
                }
            }

            SettingsCaption(stringResource(R.string.settings_appearance))
            // DAY gets the day label and any other mode gets the night label. The change is saved
            // immediately through onUpdate.
            Segmented(
                options = ThemeMode.entries,
                selected = profile.theme,
                label = { stringResource(if (it == ThemeMode.DAY) R.string.theme_day else R.string.theme_night) },
                onSelect = { onUpdate(edited.copy(theme = it)) },
            )
            // Langue : enregistrée par LocaleStore, appliquée en recréant l'activité. « system »
            // n'est ni fr ni en, donc LocaleStore.load revient à la langue de l'appareil.
            SettingsCaption(stringResource(R.string.settings_language))
            // The language is read once and remembered without a key. After saving, the activity
            // is recreated so the new choice is read again. `as?` gives null when the context is
            // not an Activity, and then nothing is recreated.
            val lang = remember { LocaleStore.load(context) }
            // "fr" and "en" have their own labels, and every other value, including "system", uses
            // the system label.
            Segmented(
                options = listOf("system", "fr", "en"),
                selected = lang,
                label = { stringResource(when (it) { "fr" -> R.string.lang_fr; "en" -> R.string.lang_en; else -> R.string.lang_system }) },
                onSelect = {
                    LocaleStore.save(context, it)
                    (context as? Activity)?.recreate()
                },
            )

            // Valeurs par défaut des projets : statut, identité de facturation, TVA, prix.
            SettingsCaption(stringResource(R.string.settings_project_default))
            // Each status entry supplies its own label resource.
            Segmented(
                options = BusinessStatus.entries,
                selected = profile.status,
                label = { stringResource(it.labelRes) },
                onSelect = { onUpdate(edited.copy(status = it)) },
            )
            Spacer(Modifier.height(8.dp))
            // These fields write the same states as the identity section's edits, and reach the
            // profile through the typing effect.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SetField(billName.value, { billName.value = it }, stringResource(R.string.np_field_company))
                SetField(siret.value, { siret.value = it }, stringResource(R.string.np_field_siret))
                SetField(address.value, { address.value = it }, stringResource(R.string.np_field_address))
                SetField(vat.value, { vat.value = it }, stringResource(R.string.np_field_vat))
                Text(stringResource(R.string.settings_vat_rate), color = ink, fontSize = 13.sp)
                // The number keyboard does not stop text like "5.5". toIntOrNull then gives null,
                // and edited keeps the profile's current rate.
                SetField(vatRate.value, { vatRate.value = it }, "0", keyboardType = KeyboardType.Number)
                Text(stringResource(R.string.settings_vat_note), color = inkSoft, fontSize = 12.sp)
                Text(stringResource(R.string.settings_default_price), color = ink, fontSize = 13.sp)
                // Parsed the same way as the VAT rate: text that is not an integer leaves the
                // saved default price unchanged.
                SetField(price.value, { price.value = it }, stringResource(R.string.np_currency), keyboardType = KeyboardType.Number)
            }
            Spacer(Modifier.height(12.dp))

            ExpandRow(stringResource(R.string.settings_pay_title), stringResource(R.string.settings_pay_sub)) {
                // The when covers all three entries with no else, so a new PaymentKind entry needs
                // a label here. PayPal is a literal, while the other two come from resources.
                Segmented(
                    options = PaymentKind.entries,
                    selected = profile.payment.preferred,
                    label = {
                        when (it) {
                            PaymentKind.PAYPAL -> "PayPal"
                            PaymentKind.IBAN -> stringResource(R.string.settings_iban)
                            PaymentKind.STRIPE -> stringResource(R.string.settings_stripe)
                        }
                    },
                    onSelect = { onUpdate(edited.copy(payment = edited.payment.copy(preferred = it))) },
                )
                // The PayPal email and IBAN are text fields merged into payment by edited.
                SetField(paypal.value, { paypal.value = it }, stringResource(R.string.settings_paypal_email), keyboardType = KeyboardType.Email)
                SetField(iban.value, { iban.value = it }, stringResource(R.string.settings_iban))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.settings_stripe), Modifier.weight(1f), color = ink, fontSize = 14.sp)
                    // Flips the saved stripeConnected value from the profile and sends it on
                    // edited, together with the typed PayPal email and IBAN.
                    InkToggle(profile.payment.stripeConnected) {
                        onUpdate(edited.copy(payment = edited.payment.copy(stripeConnected = !profile.payment.stripeConnected)))
                    }
                }
                Text(stringResource(R.string.settings_pay_note), color = inkSoft, fontSize = 12.sp)
            }

            // The subtitle switches between the connected and connect wordings with
            // supabaseConfigured.
            ExpandRow(
                stringResource(R.string.settings_adv_title),
                stringResource(if (supabaseConfigured) R.string.settings_adv_sub_connected else R.string.settings_adv_sub_connect),
            ) {
                // Builds SupabaseSettingsContent from the configured flag, the save callback and
                // the two text states, then calls it to draw the section.
                SupabaseSettingsContent(supabaseConfigured, onSaveSupabase, supaUrl, supaKey)()
            }

            // Stockage hors ligne : budget, occupation, vidage total ou par projet.
            SettingsCaption(stringResource(R.string.settings_storage_cap))
            Text(stringResource(R.string.settings_storage_desc), color = inkSoft, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            // Options are the megabyte values of cacheBudgets, and each label is the resource
            // paired with that value. Choosing one is handed straight to onOfflineCacheMB.
            Segmented(
                options = cacheBudgets.map { it.first },
                selected = offlineCacheMB,
                label = { mb -> stringResource(cacheBudgets.first { it.first == mb }.second) },
                onSelect = onOfflineCacheMB,
            )
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // With sizeLabel, 500 000 bytes stays in bytes. 3 500 000 bytes is at least 1
                    // 048 576, so it shows 3 MB by integer division.
                    Text(sizeLabel(usage.first, R.string.settings_mb_used), color = ink, fontSize = 14.sp)
                    // The photo count is passed both as the plural quantity and as the format
                    // argument.
                    Text(pluralStringResource(R.plurals.photos_count, usage.second, usage.second), color = inkSoft, fontSize = 12.sp)
                }
                // Bumping the tick reruns both usage producers, so the figures are read again
                // after the clear call.
                SmallButton(stringResource(R.string.settings_clear_all)) { onClearOfflineCache(); usageTick++ }
            }
            // The per-project block is shown only when at least one project has usage loaded.
            if (projectUsage.isNotEmpty()) {
                Text(stringResource(R.string.settings_per_project), color = ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                // Each entry is destructured into the project and its cached byte count.
                projectUsage.forEach { (p, bytes) ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(p.name, Modifier.weight(1f), color = ink, fontSize = 13.sp, maxLines = 1)
                        Text(sizeLabel(bytes, R.string.settings_mb), color = inkSoft, fontSize = 12.sp)
                        Spacer(Modifier.width(10.dp))
                        // Clears one project by id, then waits before the usage figures are read
                        // again.
                        SmallButton(stringResource(R.string.settings_clear)) {
                            onClearProjectCache(p.id)
                            // Le modèle vide sur IO : relu une fois le cache du projet vide.
                            scope.launch {
                                // The project's size is polled every 50 ms on IO, at most about
                                // 100 times within 5 s. The tick is bumped when the size reaches 0
                                // or when the timeout ends, whichever comes first.
                                withContext(Dispatchers.IO) { withTimeoutOrNull(5000) { while (projectCacheInfo(p.id) > 0) delay(50) } }
                                usageTick++
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))

            // Each navigation row only calls the callback it is given.
            NavRow(stringResource(R.string.settings_nav_billing), stringResource(R.string.settings_nav_billing_sub), onOpenBilling)
            NavRow(stringResource(R.string.settings_nav_stats), stringResource(R.string.settings_nav_stats_sub), onOpenStats)
            NavRow(stringResource(R.string.settings_nav_subscription), stringResource(R.string.settings_nav_subscription_sub), onOpenSubscription)
            NavRow(stringResource(R.string.settings_nav_guide), stringResource(R.string.settings_nav_guide_sub), onOpenGuide)
            NavRow(stringResource(R.string.settings_nav_presentation), stringResource(R.string.settings_nav_presentation_sub), onOpenPresentation)
            // The subject and body are read here because stringResource is composable and cannot
            // be called inside the click handler.
            val subject = stringResource(R.string.settings_feedback_subject)
            val body = stringResource(R.string.settings_feedback_body)
            // runCatching keeps a failed startActivity from crashing the screen.
            NavRow(stringResource(R.string.settings_nav_feedback), stringResource(R.string.settings_nav_feedback_sub)) {
                // Message prérempli vers l'adresse de contact ; sans app de messagerie, rien ne s'ouvre.
                runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@ellatra.example"))
                            .putExtra(Intent.EXTRA_SUBJECT, subject)
                            .putExtra(Intent.EXTRA_TEXT, body),
                    )
                }
            }
            // Each legal document is a text row that sets legalDoc, which opens its overlay.
            ExpandRow(stringResource(R.string.settings_legal_title), stringResource(R.string.settings_legal_sub)) {
                LegalDoc.entries.forEach { doc ->
                    Text(stringResource(doc.titleRes), Modifier.fillMaxWidth().clickable { legalDoc = doc }.padding(vertical = 6.dp),
                        color = ink, fontSize = 14.sp)
                }
            }
            // The admin row is drawn only for admins.
            if (isAdmin) NavRow(stringResource(R.string.settings_admin_title), stringResource(R.string.settings_admin_sub), onOpenAdmin)

            Spacer(Modifier.height(18.dp))
            // Signing out goes through the confirmation dialog first; this text only raises the
            // flag.
            Text(stringResource(R.string.settings_logout), Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .border(1.6.dp, hairline, RoundedCornerShape(12.dp)).clickable { confirmLogout.value = true }.padding(14.dp),
                color = ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // Account deletion is confirmed the same way, and its label is drawn in red.
            Text(stringResource(R.string.settings_delete_account), Modifier.fillMaxWidth().clickable { confirmDelete.value = true }.padding(14.dp),
                color = Bad, fontSize = 14.sp)
            Spacer(Modifier.height(28.dp))
        }
        // The overlay is drawn last in the Box so it covers the scrolled content, and its close
        // lambda clears legalDoc.
        legalDoc?.let { LegalOverlay(it) { legalDoc = null } }
    }

    // The confirm button is built by LogoutTextButton from onSignOut and the dialog flag. Cancel
    // or dismiss only lowers the flag.
    if (confirmLogout.value) {
        AlertDialog(
            onDismissRequest = { confirmLogout.value = false },
            title = { Text(stringResource(R.string.settings_logout_confirm_title)) },
            text = { Text(stringResource(R.string.settings_logout_confirm_msg)) },
            confirmButton = { LogoutTextButton(onSignOut, confirmLogout)() },
            dismissButton = { TextButton({ confirmLogout.value = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
    // Same pattern as the logout dialog, with DeleteAccountTextButton and onDeleteAccount.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text(stringResource(R.string.settings_delete_confirm_title)) },
            text = { Text(stringResource(R.string.settings_delete_confirm_msg)) },
            confirmButton = { DeleteAccountTextButton(onDeleteAccount, confirmDelete)() },
            dismissButton = { TextButton({ confirmDelete.value = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}

/** Taille lisible : en octets sous 1 Mo, sinon en Mo avec le libellé [mbRes]. */
@Composable
private fun sizeLabel(bytes: Long, mbRes: Int): String =
    if (bytes < 1024L * 1024L) stringResource(R.string.size_bytes, bytes)
    else stringResource(mbRes, bytes / (1024L * 1024L))

/** En-tête des réglages et de leurs sous-écrans : retour + titre. */
@Composable
internal fun SettingsHeader(title: String, onBack: () -> Unit) {
    // Draws the header row: a circular back icon with a hairline border, then the title.
    Row(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // Clip comes before border and clickable, so the circle bounds both the border and the
        // ripple.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            stringResource(R.string.back),
            Modifier.size(38.dp).clip(CircleShape).border(1.6.dp, hairline, CircleShape).clickable(onClick = onBack).padding(8.dp),
            tint = ink,
        )
        Spacer(Modifier.width(12.dp))
        Text(title, color = ink, fontSize = 22.sp, fontWeight = FontWeight.Medium)
    }
}

/** Petit titre de section en capitales. */
@Composable
internal fun SettingsCaption(text: String) {
    // uppercase() uses the default locale rules. Extra letter spacing sets the caption apart from
    // field labels.
    Text(text.uppercase(), Modifier.padding(top = 16.dp, bottom = 6.dp), color = inkSoft, fontSize = 11.sp,
        fontWeight = FontWeight.Medium, letterSpacing = 1.2.sp)
}

/** Ligne de navigation : titre, sous-titre, chevron. */
@Composable
private fun NavRow(title: String, sub: String, onClick: () -> Unit) {
    // The whole row is the tap target, not just the chevron.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(sub, color = inkSoft, fontSize = 12.sp)
        }
        // The chevron has no description because the row's title already names the destination.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = inkSoft)
    }
}

/** Section repliée sous sa ligne titre/sous-titre ; un tap l'ouvre ou la ferme. */
@Composable
private fun ExpandRow(title: String, sub: String, content: @Composable ColumnScope.() -> Unit) {
    // Each ExpandRow keeps its own open flag, which starts closed. The content is composed only
    // while open, so any state that must survive closing has to live in the caller.
    var open by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().clickable { open = !open }.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(sub, color = inkSoft, fontSize = 12.sp)
        }
        Icon(if (open) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown, null, tint = inkSoft)
    }
    // The content is laid out with 8.dp gaps and bottom padding below the header row.
    if (open) Column(Modifier.padding(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

/**
 * A pill-shaped text button. Clipping comes before clickable so the ripple follows the rounded
 * shape.
 */
@Composable
private fun SmallButton(text: String, onClick: () -> Unit) {
    // A 999.dp corner radius gives fully rounded ends whatever the text's width.
    Text(text, Modifier.clip(RoundedCornerShape(999.dp)).border(1.6.dp, hairline, RoundedCornerShape(999.dp))
        .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp), color = ink, fontSize = 12.sp)
}
