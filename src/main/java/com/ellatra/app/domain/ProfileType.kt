/*
 * Lists the profile types a photographer can choose as an onboarding answer, each with fixed
 * French text and a string resource.
 */
package com.ellatra.app.domain

import androidx.annotation.StringRes
import com.ellatra.app.R

enum class ProfileType(val label: String, @StringRes val labelRes: Int) {
    INDEPENDANT("Indépendant / Auto-entrepreneur", R.string.profile_independent),
    ENTREPRISE("Studio / Entreprise", R.string.profile_studio),
    AMATEUR("Amateur passionné", R.string.profile_amateur),
    AUTRE("Autre", R.string.profile_other),
}
