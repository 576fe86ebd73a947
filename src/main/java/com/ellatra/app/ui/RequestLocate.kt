package com.ellatra.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * « Ma position » : sans permission de localisation, la demande via [askLocation] (dont le
 * résultat rappelle [locatePlace]) ; sinon remplit [place] tout de suite.
 */
internal fun requestLocate(
    context: Context,
    askLocation: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    unavailableMsg: String,
    place: MutableState<String>,
) {
    val granted = listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    if (!granted) {
        askLocation.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
        return
    }
    locatePlace(context, scope, unavailableMsg, place)
}

/**
 * Dernière position connue de l'appareil (la plus récente des fournisseurs actifs), changée en
 * nom de lieu par le Geocoder. Sans position ni adresse : toast [unavailableMsg], le lieu reste.
 */
internal fun locatePlace(
    context: Context,
    scope: CoroutineScope,
    unavailableMsg: String,
    place: MutableState<String>,
) {
    scope.launch {
        val name = withContext(Dispatchers.IO) {
            runCatching {
                val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val loc = lm.getProviders(true)
                    .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
                    .maxByOrNull { it.time }
                    ?: return@runCatching null
                @Suppress("DEPRECATION")
                val address = Geocoder(context).getFromLocation(loc.latitude, loc.longitude, 1)?.firstOrNull()
                address?.locality ?: address?.getAddressLine(0)
            }.getOrNull()
        }
        if (name != null) place.value = name
        else Toast.makeText(context, unavailableMsg, Toast.LENGTH_SHORT).show()
    }
}
