/*
 * Lists photography specialties, each pairing a fixed French label with a string resource id.
 */
package com.ellatra.app.domain

import com.ellatra.app.R

/** Photography specialty. */
enum class PhotographerActivity(val label: String, val labelRes: Int) {
    /**
     * Declaration order sets entries and ordinal values, so inserting a constant here shifts every
     * later ordinal.
     */
    EVENT("Événementiel d'entreprise", R.string.act_event),
    WEDDING("Mariage", R.string.act_wedding),
    SHOW("Concert, festival, spectacle", R.string.act_show),
    SPORT("Sport et compétition", R.string.act_sport),
    FASHION("Mode, défilés, backstage", R.string.act_fashion),
    PRESS("Presse et actualité", R.string.act_press),
    STREET("Photo de rue", R.string.act_street),
    HOLIDAY("Photo de vacances", R.string.act_holiday),
    PORTRAIT("Portrait et studio", R.string.act_portrait),
    CORPORATE("Corporate, portraits d'entreprise", R.string.act_corporate),
    /**
     * OTHER is the catch-all entry for any specialty not listed above.
     */
    OTHER("Autre", R.string.act_other),
}
