/*
 * Drives the photographer account screen from remembered state alone: the backendReady flag is
 * checked first, then a pending confirmation address, then the signUp flag picks the sign-up or
 * sign-in form. Submitting sets busy and calls the matching callback. Its done callback then
 * clears busy and either fills message or, for a sign-up answered with the CONFIRM:: prefix,
 * switches to the confirmation notice. Field values survive switching between forms, since nothing
 * resets them. The private helpers at the bottom give the password field, buttons, links and
 * message their shared look.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatra.app.R

/**
 * Compte photographe : inscription (nom, e-mail, mot de passe confirmé, conditions acceptées) ou
 * connexion, mot de passe oublié. Une inscription qui répond `CONFIRM::<email>` affiche l'avis de
 * confirmation avec renvoi de l'e-mail. Sans espace en ligne configuré, seul cet état s'affiche.
 * Chaque rappel `done` reçoit null en cas de succès, sinon le texte de l'erreur.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AuthScreen(
    backendReady: Boolean,
    onSignUp: (String, String, String, (String?) -> Unit) -> Unit,
    onSignIn: (String, String, (String?) -> Unit) -> Unit,
    onResendConfirmation: (String, (String?) -> Unit) -> Unit,
    onRecoverPassword: (String, (String?) -> Unit) -> Unit,
    onBack: () -> Unit,
    onOpenLegal: (LegalDoc) -> Unit,
) {
    // Starts on sign-up; the links at the bottom of the form flip it, and they always clear
    // message too.
    var signUp by remember { mutableStateOf(true) }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var pass2 by remember { mutableStateOf("") }
    // One flag for both password fields, so the eye icon on either one reveals or hides both
    // together.
    var showPass by remember { mutableStateOf(false) }
    var accepted by remember { mutableStateOf(false) }
    // Set just before onSignUp or onSignIn and cleared only inside their done callback, so the
    // submit button stays disabled until that callback runs.
    var busy by remember { mutableStateOf(false) }
    // One message slot shared by the form and the confirmation notice; null shows nothing.
    var message by remember { mutableStateOf<String?>(null) }
    // E-mail awaiting confirmation, from a sign-up answered with "CONFIRM::<email>".
    var confirmEmail by remember { mutableStateOf<String?>(null) }
    // These texts are read here because the click handlers and done callbacks below run outside
    // composition, where stringResource can't be called.
    val mismatch = stringResource(R.string.auth_pass_mismatch)
    val needEmail = stringResource(R.string.auth_recover_need_email)
    val recoverSent = stringResource(R.string.auth_recover_sent)
    val resent = stringResource(R.string.confirm_email_resent)
    val resendFail = stringResource(R.string.confirm_email_resend_fail)
    // Sign-up also needs the terms accepted; a request in flight blocks a second one.
    val canSubmit = !busy && (!signUp || accepted)

    // Scrolls as one column, so the longer sign-up form with its checkbox stays reachable on short
    // screens.
    Column(
        Modifier
            .fillMaxSize().background(paper)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 26.dp)
    ) {
        Spacer(Modifier.height(10.dp))
        // Calls onBack in every state, including the not-configured card.
        CircleButton(Icons.Filled.ChevronLeft, stringResource(R.string.back), onBack)
        Spacer(Modifier.height(18.dp))
        // Fixed brand title in the berkshire font, shown above every state.
        Text("Gunther", color = brand, fontSize = 34.sp, fontFamily = berkshire)
        Spacer(Modifier.height(16.dp))
        // Copied into a local val so the branch below can use it as non-null and its lambdas
        // capture one fixed address.
        val notice = confirmEmail
        // Order matters: without a configured backend only the notice card shows, even if a
        // confirmation address is pending.
        when {
            // Notice card with two texts and no button of its own; the back button above stays
            // available.
            !backendReady -> Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(cloud)
                    .border(1.dp, hairline, RoundedCornerShape(16.dp)).padding(18.dp)
            ) {
                Text(stringResource(R.string.autherr_server_not_configured_short), color = ink,
                    fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Text(stringResource(R.string.auth_server_not_configured), color = inkSoft, fontSize = 14.sp, lineHeight = 21.sp)
            }
            notice != null -> {
                Text(stringResource(R.string.confirm_email_title), color = ink, fontSize = 25.sp,
                    fontWeight = FontWeight.Medium, lineHeight = 31.sp)
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.MailOutline, null, Modifier.size(18.dp), tint = inkSoft)
                    // The pending address is formatted into the sentence, so the user sees where
                    // the e-mail was sent.
                    Text(stringResource(R.string.confirm_email_sent_to, notice), Modifier.padding(start = 8.dp),
                        color = ink, fontSize = 15.sp)
                }
                Spacer(Modifier.height(10.dp))
                Text(stringResource(R.string.confirm_email_body), color = inkSoft, fontSize = 15.sp, lineHeight = 22.sp)
                Spacer(Modifier.height(26.dp))
                // Always enabled; it sends no request and only changes local state.
                PrimaryButton(stringResource(R.string.confirm_email_done), true) {
                    // Back to sign-in with the address already filled in.
                    confirmEmail = null; signUp = false; email = notice; message = null
                }
                Spacer(Modifier.height(8.dp))
                // Resending doesn't touch busy; the done callback only chooses between the resent
                // and failure texts, ignoring the error's own wording.
                LinkText(stringResource(R.string.confirm_email_resend)) {
                    onResendConfirmation(notice) { err -> message = if (err == null) resent else resendFail }
                }
                message?.let { Message(it) }
            }
            else -> {
                Text(stringResource(if (signUp) R.string.auth_create_account_link else R.string.auth_signin),
                    color = ink, fontSize = 25.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(6.dp))
                Text(stringResource(if (signUp) R.string.auth_signup_subtitle else R.string.auth_signin_subtitle),
                    color = inkSoft, fontSize = 15.sp, lineHeight = 22.sp)
                Spacer(Modifier.height(20.dp))
                // The name field appears only on sign-up, but name keeps its text when switching
                // to sign-in and back.
                if (signUp) {
                    FormField(name, { name = it }, stringResource(R.string.auth_field_name))
                    Spacer(Modifier.height(10.dp))
                }
                // Email keyboard hint only; the address isn't checked here before it is passed on.
                FormField(email, { email = it }, stringResource(R.string.auth_field_email), keyboardType = KeyboardType.Email)
                Spacer(Modifier.height(10.dp))
                PassField(pass, { pass = it }, stringResource(R.string.auth_field_pass), showPass) { showPass = !showPass }
                // Confirmation field and terms checkbox exist only on sign-up; on sign-in the
                // password check and the terms rule are skipped.
                if (signUp) {
                    Spacer(Modifier.height(10.dp))
                    PassField(pass2, { pass2 = it }, stringResource(R.string.auth_field_pass_confirm), showPass) { showPass = !showPass }
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = accepted, onCheckedChange = { accepted = it },
                            colors = CheckboxDefaults.colors(checkedColor = ink, uncheckedColor = hairline, checkmarkColor = onInk),
                        )
                        // Each document name is its own tappable text, opening that document.
                        FlowRow(Modifier.weight(1f)) {
                            Text(stringResource(R.string.auth_accept_prefix), color = inkSoft, fontSize = 13.5.sp)
                            Text(stringResource(R.string.auth_cgu), Modifier.clickable { onOpenLegal(LegalDoc.CGU) },
                                color = ink, fontSize = 13.5.sp, textDecoration = TextDecoration.Underline)
                            Text(stringResource(R.string.auth_accept_and), color = inkSoft, fontSize = 13.5.sp)
                            Text(stringResource(R.string.auth_privacy), Modifier.clickable { onOpenLegal(LegalDoc.CONFIDENTIALITE) },
                                color = ink, fontSize = 13.5.sp, textDecoration = TextDecoration.Underline)
                        }
                    }
                }
                message?.let { Message(it) }
                Spacer(Modifier.height(22.dp))
                // Enabled by canSubmit: for example on sign-up with the box unchecked it is greyed
                // out and ignores taps, while on sign-in only busy blocks it.
                PrimaryButton(stringResource(if (signUp) R.string.auth_create_account else R.string.auth_signin), canSubmit) {
                    // Cleared first so a stale error doesn't linger while a new request is in
                    // flight.
                    message = null
                    // Checked locally before any request: typing abc and abd sets the mismatch
                    // text and calls nothing, leaving busy false.
                    if (signUp && pass != pass2) {
                        message = mismatch
                    } else if (signUp) {
                        busy = true
                        onSignUp(name, email, pass) { err ->
                            busy = false
                            if (err != null && err.startsWith("CONFIRM::")) confirmEmail = err.removePrefix("CONFIRM::")
                            else message = err
                        }
                    } else {
                        busy = true
                        // On success done gets null, so message stays empty; nothing in this
                        // screen changes state beyond that.
                        onSignIn(email, pass) { err -> busy = false; message = err }
                    }
                }
                Spacer(Modifier.height(8.dp))
                if (signUp) {
                    LinkText(stringResource(R.string.auth_have_account)) { signUp = false; message = null }
                } else {
                    LinkText(stringResource(R.string.auth_forgot)) {
                        // Needs an address first, and without one it only shows needEmail.
                        // Recovery doesn't set busy; a null answer shows recoverSent, otherwise
                        // the error text.
                        if (email.isBlank()) message = needEmail
                        else onRecoverPassword(email) { err -> message = err ?: recoverSent }
                    }
                    Text(stringResource(R.string.auth_new_here), Modifier.fillMaxWidth().padding(top = 14.dp),
                        color = inkSoft, fontSize = 14.sp, textAlign = TextAlign.Center)
                    // Back to sign-up; the earlier name, passwords and checkbox are still filled
                    // in.
                    LinkText(stringResource(R.string.auth_create_account_link)) { signUp = true; message = null }
                }
            }
        }
        Spacer(Modifier.height(30.dp))
    }
}

/** Champ mot de passe : masqué sauf si [shown] ; l'œil bascule l'affichage. */
@Composable
private fun PassField(value: String, onValueChange: (String) -> Unit, label: String, shown: Boolean, onToggle: () -> Unit) {
    // The trailing eye icon calls onToggle; the caller owns shown, so both fields built from the
    // same flag change together.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        trailingIcon = {
            Icon(
                if (shown) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                stringResource(if (shown) R.string.pass_hide else R.string.pass_show),
                Modifier.size(20.dp).clickable(onClick = onToggle),
            )
        },
        visualTransformation = if (shown) VisualTransformation.None else PasswordVisualTransformation(),
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = ink, unfocusedTextColor = ink,
            focusedBorderColor = ink, unfocusedBorderColor = hairline,
            focusedLabelColor = ink, unfocusedLabelColor = inkSoft,
            focusedTrailingIconColor = ink, unfocusedTrailingIconColor = ink,
            cursorColor = ink,
        ),
    )
}

@Composable
private fun PrimaryButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // Disabled means a hairline background and clickable(enabled = false), so taps do nothing
    // rather than being checked in onClick.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(if (enabled) ink else hairline)
            .clickable(enabled = enabled, onClick = onClick).padding(vertical = 16.dp),
        color = onInk, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium,
    )
}

@Composable
private fun LinkText(text: String, onClick: () -> Unit) {
    // Clickable across the full width with vertical padding, so the tap area is larger than the
    // text itself.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        color = ink, fontSize = 14.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
    )
}

@Composable
private fun Message(text: String) {
    // Plain status line for both errors and confirmations, spaced off the content above it.
    Text(text, Modifier.fillMaxWidth().padding(top = 12.dp), color = inkSoft, fontSize = 13.5.sp, lineHeight = 19.sp)
}
