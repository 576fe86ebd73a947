package com.ellatra.app

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ellatra.app.data.LocaleStore
import com.ellatra.app.domain.ThemeMode
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.ui.EllaTraTheme

class MainActivity : ComponentActivity() {

    /** Langue choisie, appliquée au démarrage. */
    override fun attachBaseContext(newBase: Context) {
        // The chosen language has to wrap the base context before super stores it, so every
        // resource this activity loads uses it.
        super.attachBaseContext(LocaleStore.wrap(newBase))
    }

    /** Appareil USB branché alors que l'app est déjà ouverte. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the launch intent, so later reads of `intent` see this newest one.
        setIntent(intent)
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
            // ViewModelProvider(this) is scoped to this activity, like viewModel() in setContent,
            // so both reach the same GalleryViewModel.
            ViewModelProvider(this)[GalleryViewModel::class.java].onUsbAttached()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bord à bord.
        enableEdgeToEdge()
        // L'écran ne s'éteint pas tant que l'app est visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Plein écran : la barre de navigation se masque, réapparaît en glissant depuis le bord,
        // puis s'auto-masque.
        applyImmersive()
        setContent {
            // Une seule instance partagée par toutes les routes.
            val vm: GalleryViewModel = viewModel()
            val profile by vm.profile.collectAsStateWithLifecycle()
            val dark = profile.theme == ThemeMode.NIGHT
            // Icônes de la barre de statut claires sur le fond sombre, sombres sur le clair.
            LaunchedEffect(dark) {
                WindowCompat.getInsetsController(window, window.decorView)
                    .isAppearanceLightStatusBars = !dark
            }
            EllaTraTheme(dark = dark) {
                MainRouteContent(vm, this@MainActivity, profile)
            }
        }
    }

    /** Mode immersif : masque la barre de navigation ; elle réapparaît au glissé du bord,
     *  puis s'auto-masque. */
    private fun applyImmersive() {
        // Lets content draw behind the system bars; the edge-to-edge layout relies on it.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.navigationBars())
        }
    }

    // Réapplique le plein écran à chaque reprise du focus.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied on regaining focus so bars revealed meanwhile are hidden again; losing focus
        // does nothing.
        if (hasFocus) applyImmersive()
    }
}
