/*
 * Maps each navigation route to its screen and wires each screen's callbacks to GalleryViewModel
 * and to navigation state held in MutableState objects supplied by the caller. Writing to those
 * states here recomposes whoever owns them. Callbacks usually call the view model first, then set
 * route.value. The flags presentationFromSettings, guideFromSettings and firstRunFlow decide where
 * PRESENTATION and GUIDE lead when they finish, so they are set before the route changes.
 * editingProject decides whether NEW_PROJECT and saveProject edit an existing project or create a
 * new one.
 */
package com.ellatra.app

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ellatra.app.data.AccessStatus
import com.ellatra.app.data.AppRole
import com.ellatra.app.data.AuthSession
import com.ellatra.app.domain.Project
import com.ellatra.app.domain.ProjectSettings
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.ui.*

/** Contenu affiché pour chaque route de navigation. */
internal class RouteContent(
    private val vm: GalleryViewModel,
    private val firstRunFlow: MutableState<Boolean>,
    private val presentationFromSettings: MutableState<Boolean>,
    private val activity: MainActivity,
    private val route: MutableState<Route>,
    private val legalDoc: MutableState<LegalDoc?>,
    private val guideFromSettings: MutableState<Boolean>,
    private val editingProject: MutableState<Project?>,
    private val accessStatus: State<AccessStatus>,
    private val authSession: State<AuthSession>,
    private val reopenLink: MutableState<String?>,
) {

    // Draws the given target, not route.value, so the screen always matches the route the caller
    // asked for. The operator lets an instance be called like a composable function.
    @Composable
    operator fun invoke(scope: AnimatedContentScope, target: Route) {
        when (target) {
            Route.SPLASH -> SplashScreen { route.value = Route.PROJECTS }
            // Neither callback writes route. Choosing a role only updates the view model, and NONE
            // from the auth or client screens goes back the same way.
            Route.ROLE_GATE -> RoleGateScreen(
                onPhotographer = { vm.chooseRole(AppRole.PHOTOGRAPHER) },
                onClient = { vm.chooseRole(AppRole.CLIENT) },
            )
            Route.AUTH -> {
                // Collected here so that AuthScreen can tell whether the online backend is
                // configured before offering sign-up or sign-in.
                val backend by vm.backendConfig.collectAsStateWithLifecycle()
                AuthScreen(
                    backendReady = backend.isConfigured,
                    onSignUp = { name, email, pw, done -> vm.signUp(name, email, pw, done) },
                    onSignIn = { email, pw, done -> vm.signIn(email, pw, done) },
                    onResendConfirmation = { email, done -> vm.resendConfirmation(email, done) },
                    onRecoverPassword = { email, done -> vm.recoverPassword(email, done) },
                    onBack = { vm.chooseRole(AppRole.NONE) },
                    onOpenLegal = { legalDoc.value = it },
                )
            }
            Route.WELCOME -> WelcomeScreen { route.value = Route.ONBOARDING }
            // Clears guideFromSettings and sets firstRunFlow, so the subscription screen that
            // follows shows its onboarding mode and the guide after the presentation ends on the
            // project list.
            Route.ONBOARDING -> OnboardingProfileScreen { type, source, photoActivity, city ->
                vm.completeOnboarding(type, source, photoActivity, city)
                guideFromSettings.value = false
                firstRunFlow.value = true
                route.value = Route.SUBSCRIPTION
            }
            // Présentation validée → réglages si on l'a revue depuis ⚙, sinon le guide.
            Route.PRESENTATION -> PresentationScreen {
                // The settings flag is cleared in the same branch that uses it. A later first-run
                // presentation therefore falls through to GUIDE instead of returning to settings.
                route.value = when {
                    presentationFromSettings.value -> { presentationFromSettings.value = false; Route.SETTINGS }
                    else -> Route.GUIDE
                }
            }
            Route.GUIDE -> GuideScreen {
                // Vu depuis ⚙ → retour aux réglages ; premier lancement → liste de projets.
                route.value = when {
                    // guideFromSettings is checked first. If both flags are true, the guide
                    // returns to settings and firstRunFlow stays true. Both remaining branches
                    // lead to PROJECTS; only the middle one clears firstRunFlow.
                    guideFromSettings.value -> Route.SETTINGS
                    firstRunFlow.value -> { firstRunFlow.value = false; Route.PROJECTS }
                    else -> Route.PROJECTS
                }
            }
            Route.CLIENT_HOME -> ClientHomeScreen(
                onOpenLink = { code -> openDeliveryLink(scope, activity, code) },
                onBack = { vm.chooseRole(AppRole.NONE) },
            )
            Route.PROJECTS -> {
                val list by vm.projects.collectAsStateWithLifecycle()
                val deliveries by vm.deliveries.collectAsStateWithLifecycle()
                ProjectsScreen(
                    projects = list,
                    onOpen = { vm.openProject(it); route.value = Route.GALLERY },
                    onCreate = { editingProject.value = null; route.value = Route.NEW_PROJECT },
                    onSetCover = { id, uri -> vm.setProjectCover(id, uri) },
                    onEdit = { editingProject.value = it; route.value = Route.NEW_PROJECT },
                    onOpenSettings = { route.value = Route.SETTINGS },
                    deliveries = deliveries,
                )
            }
            Route.SETTINGS -> {
                val profile by vm.profile.collectAsStateWithLifecycle()
                val backend by vm.backendConfig.collectAsStateWithLifecycle()
                val allProjects by vm.projects.collectAsStateWithLifecycle()
                // Libellé de l'offre en cours.
                val trialLabel = accessStatus.value.planLabel
                // Accès administrateur.
                val isAdmin = accessStatus.value.admin
                SettingsScreen(
                    profile = profile,
                    onUpdate = { vm.updateProfile(it) },
                    onBack = { route.value = Route.PROJECTS },
                    onOpenBilling = { route.value = Route.BILLING },
                    onOpenStats = { route.value = Route.STATS },
                    onOpenSubscription = { route.value = Route.SUBSCRIPTION },
                    onOpenGuide = { guideFromSettings.value = true; route.value = Route.GUIDE },
                    onOpenPresentation = { presentationFromSettings.value = true; route.value = Route.PRESENTATION },
                    // Connexion à l'espace en ligne (Supabase).
                    supabaseUrl = backend.supabaseUrl,
                    supabaseAnonKey = backend.anonKey,
                    supabaseConfigured = backend.isConfigured,
                    onSaveSupabase = { url, key -> vm.updateBackendConfig(url, key) },
                    // Compte : déconnexion puis retour aux projets.
                    onSignOut = { vm.signOut(); route.value = Route.PROJECTS },
                    onDeleteAccount = { vm.deleteAccount { route.value = Route.PROJECTS } },
                    isAdmin = isAdmin,
                    trialLabel = trialLabel,
                    onOpenAdmin = { route.value = Route.ADMIN },
                    offlineCacheMB = profile.offlineCacheMB,
                    onOfflineCacheMB = { vm.updateOfflineBudget(it) },
                    offlineCacheInfo = { vm.offlineCacheBytes() to vm.offlineCacheCount() },
                    onClearOfflineCache = { vm.clearOfflineCache() },
                    projects = allProjects,
                    projectCacheInfo = { vm.projectCacheBytes(it) },
                    onClearProjectCache = { vm.clearProjectCache(it) },
                )
            }
            Route.BILLING -> {
                val profile by vm.profile.collectAsStateWithLifecycle()
                val billingProjects by vm.projects.collectAsStateWithLifecycle()
                BillingScreen(
                    profile = profile,
                    projects = billingProjects,
                    onBack = { route.value = Route.SETTINGS },
                )
            }
            Route.STATS -> {
                val statsProjects by vm.projects.collectAsStateWithLifecycle()
                StatsScreen(
                    projects = statsProjects,
                    onBack = { route.value = Route.SETTINGS },
                )
            }
            Route.SUBSCRIPTION -> {
                // Read from firstRunFlow: true only between finishing onboarding and the end of
                // the guide. Continue always leads to the presentation, and back always leads to
                // settings.
                val onboarding = firstRunFlow.value
                SubscriptionScreen(
                    onBack = { route.value = Route.SETTINGS },
                    onboarding = onboarding,
                    onContinue = { route.value = Route.PRESENTATION },
                    trialLabel = accessStatus.value.planLabel,
                )
            }
            Route.ADMIN -> {
                AdminScreen(
                    userEmail = authSession.value.email,
                    onBack = { route.value = Route.SETTINGS },
                    onOpenWebsite = { openWebsite(scope, activity) },
                )
            }
            Route.NEW_PROJECT -> {
                val deliveries by vm.deliveries.collectAsStateWithLifecycle()
                // When current is null (create mode), previousDeliveries is an empty list. A
                // project that has no matching deliveries also gives an empty list.
                val current = editingProject.value
                // Livraisons déjà faites pour ce projet, plus récentes d'abord.
                val previousDeliveries = current?.id?.let { pid ->
                    deliveries.filter { it.projectId == pid }.sortedByDescending { it.dateMs }
                } ?: emptyList()
                NewProjectScreen(
                    onCreate = { name, date, location, client, settings ->
                        saveProject(name, date, location, client, settings)
                    },
                    onBack = { editingProject.value = null; route.value = Route.PROJECTS },
                    existing = current,
                    previousDeliveries = previousDeliveries,
                    onShowDelivery = { reopenLink.value = it.clientUrl },
                )
                // Lien de livraison à renvoyer au client.
                reopenLink.value?.let { DeliveryLinkOverlay(it) { reopenLink.value = null } }
            }
            Route.GALLERY -> GalleryScreen(
                vm = vm,
                onBack = { route.value = Route.PROJECTS },
                onDuplicateProject = {
                    vm.currentProject.value?.id?.let { pid ->
                        val copy = vm.duplicateProject(pid)
                        if (copy != null) { editingProject.value = copy; route.value = Route.NEW_PROJECT }
                    }
                },
                onDeleteProject = {
                    vm.currentProject.value?.id?.let { vm.deleteProject(it) }
                    route.value = Route.PROJECTS
                },
            )
        }
    }

    /** Ouvre un lien de livraison dans le navigateur (un simple code → URL canonique). */
    private fun openDeliveryLink(scope: AnimatedContentScope, activity: MainActivity, code: String) {
        val url = when {
            code.startsWith("http", ignoreCase = true) -> code
            else -> "https://www.studio.example/c/${code.substringAfterLast('/')}"
        }
        // runCatching absorbs any exception from startActivity, such as no app handling
        // ACTION_VIEW, so a failed open leaves the screen as it was, with no message.
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    // Opens a fixed web page. A failure to start the activity is absorbed in the same way as in
    // openDeliveryLink.
    private fun openWebsite(scope: AnimatedContentScope, activity: MainActivity) {
        runCatching {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studio.example/app")))
        }
    }

    // Chooses between editing and creating from editingProject, which onEdit, onCreate and
    // onDuplicateProject set before they route to NEW_PROJECT.
    private fun saveProject(
        name: String, date: String, location: String, client: String, settings: ProjectSettings,
    ) {
        val existing = editingProject.value
        // Only name and date fall back to their old values. place, client and settings are
        // replaced as given. For example, a name of "  " keeps the old name, while an empty
        // location clears the place.
        if (existing != null) {
            // Mode édition : met à jour le projet existant. Un nom/date vidé reste celui d'origine.
            vm.updateProject(
                existing.copy(
                    name = name.ifBlank { existing.name },
                    dateLabel = date.ifBlank { existing.dateLabel },
                    place = location, client = client, settings = settings,
                ),
            )
            // Cleared so that the next visit to NEW_PROJECT does not stay in edit mode on a
            // project that is already saved.
            editingProject.value = null
            // Retour à la liste des projets.
            route.value = Route.PROJECTS
        } else {
            vm.createProject(name, date, location, client, settings)
            // A new project goes straight to the gallery, whereas an edit returns to the project
            // list.
            route.value = Route.GALLERY
        }
    }
}
