package com.ellatra.app.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Submit action of the new-project form: holds onCreate, the attested flag, the attestation key and
 * preferences and the form's twenty states, and passes them unchanged to submitNewProject on every
 * invoke.
 */
class NewProjectSubmitAction(
    private val onCreate: Function5<*, *, *, *, *, *>,
    private val attested: Boolean,
    private val attestationKey: String,
    private val prefs: SharedPreferences,
    private val name: MutableState<*>,
    private val date: MutableState<*>,
    private val place: MutableState<*>,
    private val client: MutableState<*>,
    private val format: MutableState<*>,
    private val rights: MutableState<*>,
    private val invoicing: MutableState<*>,
    private val price: MutableState<*>,
    private val billName: MutableState<*>,
    private val siret: MutableState<*>,
    private val address: MutableState<*>,
    private val vat: MutableState<*>,
    private val vatRate: MutableState<*>,
    private val status: MutableState<*>,
    private val wmEnabled: MutableState<*>,
    private val wmLogo: MutableState<*>,
    private val wmPosition: MutableState<*>,
    private val wmSize: MutableState<*>,
    private val wmOpacity: MutableState<*>,
    private val delivery: MutableState<*>,
) : () -> Any? {
    /**
     * Returns whatever submitNewProject returns. The arguments must stay in its parameter order,
     * name through delivery in sequence.
     */
    override fun invoke(): Any? =
        submitNewProject(onCreate, attested, attestationKey, prefs, name, date, place, client, format,
            rights, invoicing, price, billName, siret, address, vat, vatRate,
            status, wmEnabled, wmLogo, wmPosition, wmSize, wmOpacity, delivery)
}
