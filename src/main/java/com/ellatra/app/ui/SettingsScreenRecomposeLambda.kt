/*
 * Stores the settings screen's arguments, its changed-flag words and its defaults mask, so that a
 * Composer can later call invoke and run the screen again with the same values.
 */
package com.ellatra.app.ui

import androidx.compose.runtime.Composer
import com.ellatra.app.domain.PhotographerProfile

/**
 * Restart lambda of the settings screen: it holds the screen's 24 arguments plus its three
 * changed-flag words and its defaults mask, and hands them to the recomposition entry point.
 */
class SettingsScreenRecomposeLambda(
    val profile: PhotographerProfile,
    val onUpdate: Function1<*, *>,
    val onBack: Function0<*>,
    val onOpenBilling: Function0<*>,
    val onOpenStats: Function0<*>,
    val onOpenSubscription: Function0<*>,
    val onOpenGuide: Function0<*>,
    val onOpenPresentation: Function0<*>,
    val supabaseUrl: String,
    val supabaseAnonKey: String,
    val supabaseConfigured: Boolean,
    val onSaveSupabase: Function2<*, *, *>,
    val onSignOut: Function0<*>,
    val onDeleteAccount: Function0<*>,
    val flag2: Boolean,
    val text3: String,
    val onOpenAdmin: Function0<*>,
    val offlineCacheMB: Int,
    val onOfflineCacheMB: Function1<*, *>,
    val offlineCacheInfo: Function0<*>,
    val onClearOfflineCache: Function0<*>,
    val projects: List<*>,
    val projectCacheInfo: Function1<*, *>,
    val onClearProjectCache: Function1<*, *>,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaultMask: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * The incoming changedFlags goes last, after composer, while the stored changed, changed1,
     * changed2 and defaultMask words are passed unchanged ahead of composer.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        // The argument order must match settingsScreenRecompose's parameter list exactly. Many
        // fields share erased types such as Function0<*>, so swapping two of them still compiles
        // but passes the wrong callback.
        return settingsScreenRecompose(profile, onUpdate, onBack, onOpenBilling, onOpenStats, onOpenSubscription, onOpenGuide, onOpenPresentation, supabaseUrl, supabaseAnonKey, supabaseConfigured, onSaveSupabase, onSignOut, onDeleteAccount, flag2, text3, onOpenAdmin, offlineCacheMB, onOfflineCacheMB, offlineCacheInfo, onClearOfflineCache, projects, projectCacheInfo, onClearProjectCache, changed, changed1, changed2, defaultMask, composer, changedFlags)
    }
}
