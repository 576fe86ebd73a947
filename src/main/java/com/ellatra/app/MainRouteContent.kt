package com.ellatra.app

import android.hardware.usb.UsbManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ellatra.app.data.AppRole
import com.ellatra.app.domain.PhotographerProfile
import com.ellatra.app.domain.Project
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.gallery.fetchAccessStatus
import com.ellatra.app.gallery.transferDeviceRequest
import com.ellatra.app.ui.LegalDoc
import com.ellatra.app.ui.LegalOverlay
import com.ellatra.app.ui.MaintenanceScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Racine de la navigation : route courante, garde d'entrée, branchement USB, retour,
 *  documents légaux et écran de maintenance. */
@Composable
internal fun MainRouteContent(vm: GalleryViewModel, activity: MainActivity, profile: PhotographerProfile) {
    val role by vm.appRole.collectAsStateWithLifecycle()
    val authSession = vm.authSession.collectAsStateWithLifecycle()
    val vmAccess by vm.access.collectAsStateWithLifecycle()
    val usbTick = vm.usbTick.collectAsStateWithLifecycle()
    // Ouverte par le branchement d'un appareil USB.
    val fromUsb = remember { activity.intent?.action == UsbManager.ACTION_USB_DEVICE_ATTACHED }
    // Route imposée : rôle à choisir, compte à ouvrir, profil à compléter ; aucune une fois tout fait.
    val gate = when {
        role == AppRole.NONE -> Route.ROLE_GATE
        role == AppRole.CLIENT -> Route.CLIENT_HOME
        !authSession.value.isLoggedIn -> Route.AUTH
        !profile.onboardingDone -> Route.WELCOME
        else -> null
    }
    // Starts on an entry screen with the gate already applied, so the first frame is the right
    // one: without a gate it is the splash, or the gallery after a USB attach.
    val route = remember { mutableStateOf(Route.ROLE_GATE).also { applyGateRoute(gate, fromUsb, it) } }
    LaunchedEffect(gate) { applyGateRoute(gate, fromUsb, route) }
    LaunchedEffect(usbTick.value) { applyUsbRoute(gate, usbTick, route) }

    val firstRunFlow = remember { mutableStateOf(false) }
    val presentationFromSettings = remember { mutableStateOf(false) }
    val guideFromSettings = remember { mutableStateOf(false) }
    val legalDoc = remember { mutableStateOf<LegalDoc?>(null) }
    val editingProject = remember { mutableStateOf<Project?>(null) }
    val reopenLink = remember { mutableStateOf<String?>(null) }
    // Statut renvoyé par le contrôle d'accès, refus compris : le view model ne garde que les
    // statuts sans motif de refus.
    val accessStatus = remember { mutableStateOf(vmAccess) }
    var accessCheck by remember { mutableIntStateOf(0) }
    // Transfert demandé : le contrôle suivant le porte aussi, car le statut du view model peut
    // rester le même (compte gratuit) et ne relancerait alors aucun contrôle.
    var transferAsked by remember { mutableStateOf(false) }
    LaunchedEffect(authSession.value, vmAccess, accessCheck) {
        val s = authSession.value
        // Signed out, or a check that fails, keeps the view model's status.
        accessStatus.value = if (!s.isLoggedIn) vmAccess
        else withContext(Dispatchers.IO) { if (transferAsked) transferDeviceRequest(vm, s) else fetchAccessStatus(vm, s) }.getOrDefault(vmAccess)
        transferAsked = false
    }
    // Contrôle refait à chaque retour au premier plan.
    DisposableEffect(activity) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) accessCheck++ }
        activity.lifecycle.addObserver(observer)
        ObserverDisposable(activity, observer)
    }

    val content = RouteContent(
        vm, firstRunFlow, presentationFromSettings, activity, route, legalDoc,
        guideFromSettings, editingProject, accessStatus, authSession, reopenLink,
    )
    // Retour vers la route moins profonde : les réglages depuis leurs sous-écrans, la liste de
    // projets depuis le reste, comme les boutons retour de ces écrans.
    BackHandler(enabled = routeDepth(route.value) > 1) {
        route.value = if (routeDepth(route.value) > 2) Route.SETTINGS else Route.PROJECTS
    }
    // Registered last, so while a legal document is open back closes it first.
    BackHandler(enabled = legalDoc.value != null) { legalDoc.value = null }

    Box(Modifier.fillMaxSize()) {
        val access = accessStatus.value
        if (access.banned || access.reason.isNotBlank()) {
            // Compte suspendu, lié à un autre appareil, ou autre refus du serveur.
            MaintenanceScreen(
                label = access.reasonLabel,
                suspended = access.banned,
                onRetry = { accessCheck++ },
                isDevice = access.reason == "device",
                onTransfer = { vm.transferDevice(); transferAsked = true; accessCheck++ },
            )
        } else {
            AnimatedContent(
                targetState = route.value,
                transitionSpec = {
                    // A deeper (or equally deep) route comes in from the right, a shallower one
                    // from the left.
                    if (routeDepth(targetState) >= routeDepth(initialState)) {
                        slideInHorizontally { it } togetherWith slideOutHorizontally { -it }
                    } else {
                        slideInHorizontally { -it } togetherWith slideOutHorizontally { it }
                    }
                },
                label = "route",
            ) { target -> content(this, target) }
        }
        legalDoc.value?.let { LegalOverlay(it) { legalDoc.value = null } }
    }
}
