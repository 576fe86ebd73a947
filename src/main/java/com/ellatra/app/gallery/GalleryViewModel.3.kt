package com.ellatra.app.gallery

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ellatra.app.R
import com.ellatra.app.data.AccessStatus
import com.ellatra.app.data.AppRole
import com.ellatra.app.data.AuthSession
import com.ellatra.app.data.BackendConfig
import com.ellatra.app.data.DeliveryResult
import com.ellatra.app.data.ProfileStore
import com.ellatra.app.data.ProjectStore
import com.ellatra.app.data.SessionStore
import com.ellatra.app.domain.DiscoverySource
import com.ellatra.app.domain.PhotographerActivity
import com.ellatra.app.domain.PhotographerProfile
import com.ellatra.app.domain.ProfileType
import com.ellatra.app.domain.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GalleryViewModel(application: Application) : AndroidViewModel(application) {

    internal val _backendCfg: MutableStateFlow<BackendConfig>
    private val _projects: MutableStateFlow<List<Project>>
    private val _profile: MutableStateFlow<PhotographerProfile>
    val profile: StateFlow<PhotographerProfile>
    private val _appRole: MutableStateFlow<AppRole>
    private val _authSession: MutableStateFlow<AuthSession>
    private val _access: MutableStateFlow<AccessStatus>

    fun transferDevice() {
        val s = _authSession.value
        // The session is read before launching, so the request uses the session as it was at call
        // time. Without login or backend config this does nothing.
        if (!s.isLoggedIn() || !_backendCfg.value.isConfigured()) return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { transferDeviceRes(s) }
                .onSuccess { status ->
                    // Só aplica o status quando o servidor não devolveu motivo de recusa.
                    if (status.reason.isBlank()) {
                        // A refusal reason leaves the current access status untouched, and the
                        // profile is synced only when the accepted status is active.
                        _access.value = status
                        if (status.active) syncProfile()
                    }
                }
        }
    }

    /**
     * Returns null when access is allowed. Admins pass even when inactive.
     */
    private fun accessGate(): Result<DeliveryResult>? {
        val a = _access.value
        if (!a.active && !a.admin) {
            // A banned account shows the server's label, or the suspended text when it is blank.
            // Any other inactive account gets the access-ended text.
            val why = if (a.banned) a.reasonLabel.ifBlank { rstr(R.string.gvm_account_suspended) }
            else rstr(R.string.gvm_access_ended)
            return Result.failure(IllegalStateException(why))
        }
        return null
    }

    fun chooseRole(role: AppRole) {
        SessionStore.saveRole(getApplication(), role)
        _appRole.value = role
    }

    fun signUp(fullName: String, email: String, password: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { signUpRes(email, password, fullName) }
                .onSuccess {
                    // Consentimento registrado na criação da conta.
                    recordConsent()
                    // Consent is recorded even when no session came back. The "CONFIRM::" prefix
                    // and trimmed e-mail tell the caller that confirmation is pending.
                    if (it.isLoggedIn()) { persistSession(it); onResult(null) }
                    else onResult("CONFIRM::" + email.trim())
                }
                .onFailure { onResult(it.message ?: rstr(R.string.gvm_signup_failed)) }
        }
    }

    /** Registra o consentimento (versão atual dos Termos) com a conta. */
    private fun recordConsent() {
        _profile.update { it.copy(termsVersion = "1.0 (19/08/2026)", termsAcceptedAt = System.currentTimeMillis()) }
        ProfileStore.save(getApplication(), _profile.value)
    }

    fun resendConfirmation(email: String, onResult: (String?) -> Unit) {
        viewModelScope.launch { resendConfirmationRes(email, onResult) }
    }

    fun recoverPassword(email: String, onResult: (String?) -> Unit) {
        viewModelScope.launch { recoverPasswordRes(email, onResult) }
    }

    /** Apaga a conta no servidor e encerra a sessão local. */
    fun deleteAccount(onResult: (String?) -> Unit) {
        val s = _authSession.value
        // Without a login there is nothing to delete, so this reports success.
        if (!s.isLoggedIn()) { onResult(null); return }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { deleteAccountRes(s) }
                .onSuccess { signOut(); onResult(null) }
                .onFailure { onResult(it.message ?: rstr(R.string.gvm_account_delete_failed)) }
        }
    }

    fun signIn(email: String, password: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { signInRes(email, password) }
                .onSuccess {
                    // Só loga de fato se veio sessão.
                    if (it.isLoggedIn()) { persistSession(it); onResult(null) }
                    else onResult(rstr(R.string.gvm_signin_impossible))
                }
                .onFailure { onResult(it.message ?: rstr(R.string.gvm_signin_failed)) }
        }
    }

    private fun persistSession(s: AuthSession) {
        SessionStore.saveSession(getApplication(), s)
        _authSession.value = s
        // Preenche e-mail/nome vazios com os do login (não sobrescreve edição
        // do usuário).
        val p = _profile.value
        if (p.email.isBlank() || p.displayName.isBlank()) {
            _profile.value = p.copy(
                email = p.email.ifBlank { s.email },
                displayName = p.displayName.ifBlank { s.fullName },
            )
            ProfileStore.save(getApplication(), _profile.value)
        }
        // This runs after the new session is stored, so the check sees it.
        checkAccess()
    }

    fun signOut() {
        SessionStore.clearSession(getApplication())
        _authSession.value = AuthSession()
    }

    /** Renova o token em segundo plano (best-effort). */
    private fun refreshSessionQuietly() {
        val s = _authSession.value
        // Without a refresh token this skips entirely. Failures are ignored, and a reply without a
        // session keeps the current one.
        if (!s.isLoggedIn() || s.refreshToken.isBlank() || !_backendCfg.value.isConfigured()) return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { refreshSessionQuietlyRes(s) }
                .onSuccess { if (it.isLoggedIn()) persistSession(it) }
        }
    }

    fun completeOnboarding(
        type: ProfileType?,
        source: DiscoverySource?,
        activity: PhotographerActivity?,
        city: String,
    ) {
        // A null argument clears the stored choice.
        _profile.update {
            it.copy(
                profileType = type,
                discoverySource = source,
                photographerActivity = activity,
                city = city.trim(),
                onboardingDone = true,
                onboardedAt = System.currentTimeMillis(),
            )
        }
        // The profile is saved locally before it is pushed.
        ProfileStore.save(getApplication(), _profile.value)
        pushProfile(_profile.value)
    }

    private fun persistProjects() {
        // The projects are saved locally before they are pushed.
        ProjectStore.save(getApplication(), _projects.value)
        pushProjects()
    }

}
