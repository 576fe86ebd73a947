/*
 * Defines a light and a dark palette, a static composition local that holds the current one, and
 * composable getters that read from it. EllaTraTheme uses its dark flag to pick both the palette
 * and the matching Material3 scheme. It provides the palette through the local, then wraps content
 * in MaterialTheme with the shared type scale. Both schemes are built from the palette fields, so
 * editing a palette color changes the custom getters and the Material roles together. Good, Warn
 * and Bad stay the same in both modes.
 */
package com.ellatra.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ellatra.app.R

val LightColors = GuntherColors(
    paper = Color(0xFFFBF8F1),
    cloud = Color(0xFFF0E8D9),
    hairline = Color(0xFF5A4331),
    ink = Color(0xFF2B1D14),
    inkSoft = Color(0xFF8A745F),
    onInk = Color(0xFFFBF8F1),
    brand = Color(0xFF3B2A20),
)

/**
 * In both palettes onInk equals paper, so text on an ink-filled surface takes the background
 * color.
 */
val DarkColors = GuntherColors(
    paper = Color(0xFF0E0E0D),
    cloud = Color(0xFF1E1D1A),
    hairline = Color(0xFF413F3A),
    ink = Color(0xFFF2EFE9),
    inkSoft = Color(0xFF9A968E),
    onInk = Color(0xFF0E0E0D),
    brand = Color(0xFFE4D8C7),
)

/**
 * Static local: a new palette recomposes the whole subtree, not just readers. Outside
 * EllaTraTheme it falls back to LightColors.
 */
val LocalGuntherColors = staticCompositionLocalOf { LightColors }

/** Accesseurs concis vers la palette courante : Paper, Ink, etc. */
val Paper: Color @Composable get() = LocalGuntherColors.current.paper
/**
 * Each getter reads the local at call time, so it only works during composition; under
 * EllaTraTheme(dark = true), Ink resolves to DarkColors.ink.
 */
val Cloud: Color @Composable get() = LocalGuntherColors.current.cloud
val Hairline: Color @Composable get() = LocalGuntherColors.current.hairline
val Ink: Color @Composable get() = LocalGuntherColors.current.ink
val InkSoft: Color @Composable get() = LocalGuntherColors.current.inkSoft
val OnInk: Color @Composable get() = LocalGuntherColors.current.onInk
val Brand: Color @Composable get() = LocalGuntherColors.current.brand

/** Mêmes accesseurs sous les noms lus par les écrans : paper, ink, etc. */
val paper: Color @Composable @JvmName("paperColor") get() = Paper
val cloud: Color @Composable @JvmName("cloudColor") get() = Cloud
val hairline: Color @Composable @JvmName("hairlineColor") get() = Hairline
val ink: Color @Composable @JvmName("inkColor") get() = Ink
val inkSoft: Color @Composable @JvmName("inkSoftColor") get() = InkSoft
val onInk: Color @Composable @JvmName("onInkColor") get() = OnInk
val brand: Color @Composable @JvmName("brandColor") get() = Brand

/**
 * Holds a single regular font resource; berkshire aliases it under a separate JvmName for the same
 * clash reason.
 */
val Berkshire = FontFamily(Font(R.font.berkshire_swash_regular))
val berkshire: FontFamily @JvmName("berkshireFont") get() = Berkshire

// Couleurs sémantiques, communes aux deux thèmes.
val Good = Color(0xFF1F9D63)
val good: Color @JvmName("goodColor") get() = Good

/**
 * Warn and Good are not mapped into either Material scheme; only Bad is, as the error role.
 */
val Warn = Color(0xFFB9791A)

val Bad = Color(0xFFC2392B)

/** Échelle typo. */
val EllaTraType = Typography(
    displaySmall = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Light, letterSpacing = 5.sp),
    headlineSmall = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.6).sp),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.2.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 21.sp),
    bodySmall = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = 17.sp),
    labelSmall = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.4.sp),
)

/**
 * Primary and secondary both take ink, and surface equals background, so Material components draw
 * on the same paper as screens that use the getters.
 */
private val LightScheme = lightColorScheme(
    primary = LightColors.ink,
    onPrimary = LightColors.onInk,
    secondary = LightColors.ink,
    background = LightColors.paper,
    onBackground = LightColors.ink,
    surface = LightColors.paper,
    onSurface = LightColors.ink,
    surfaceVariant = LightColors.cloud,
    onSurfaceVariant = LightColors.inkSoft,
    error = Bad,
    outline = LightColors.hairline,
)

/**
 * Uses the same role mapping as LightScheme; keep the two lists aligned so both modes assign
 * colors to the same roles.
 */
private val DarkScheme = darkColorScheme(
    primary = DarkColors.ink,
    onPrimary = DarkColors.onInk,
    secondary = DarkColors.ink,
    background = DarkColors.paper,
    onBackground = DarkColors.ink,
    surface = DarkColors.paper,
    onSurface = DarkColors.ink,
    surfaceVariant = DarkColors.cloud,
    onSurfaceVariant = DarkColors.inkSoft,
    error = Bad,
    outline = DarkColors.hairline,
)

/**
 * Dark defaults to false, which matches the local's LightColors fallback; this composable does not
 * read the system dark setting.
 */
@Composable
fun EllaTraTheme(dark: Boolean = false, content: @Composable () -> Unit) {
    val colors = if (dark) DarkColors else LightColors
    // The local is provided outside MaterialTheme, so content sees a palette and a scheme chosen
    // from the same flag.
    CompositionLocalProvider(LocalGuntherColors provides colors) {
        MaterialTheme(
            colorScheme = if (dark) DarkScheme else LightScheme,
            typography = EllaTraType,
            content = content,
        )
    }
}
