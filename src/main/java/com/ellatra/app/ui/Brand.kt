package com.ellatra.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * Marque « ghost » : une grande lettre « g » décorative en fond, clippée aux
 * limites du parent.
 *
 * Couche de fond : `matchParentSize` + `clipToBounds` garantissent qu'elle ne
 * déborde jamais du conteneur.
 * La taille est CALÉE SUR LA HAUTEUR du conteneur (1.04 × hauteur). Par défaut
 * [ink], opacité par défaut 0.06.
 */
@Composable
fun BoxScope.GhostBrandG(color: Color = ink, alpha: Float = 0.06f) {
    BoxWithConstraints(
        modifier = Modifier
            .matchParentSize()
            .clipToBounds(),
    ) {
        val density = LocalDensity.current
        val widthPx = with(density) { maxWidth.toPx() }
        val heightPx = with(density) { maxHeight.toPx() }
        // Calée sur la hauteur du conteneur.
        val sizePx = heightPx * 1.04f
        val fontSize = with(density) { sizePx.toSp() }
        // Lettre centrée à 12 % de la largeur (chasse ≈ 0.52 × taille) et à mi-hauteur.
        val targetX = (widthPx * 0.12f - 0.52f * sizePx / 2f).roundToInt()
        // Example with width 400 px and height 100 px: size 104, x = 48 − 27 ≈ 21, y = 50 − 52 =
        // −2. The negative offset is allowed, and clipToBounds trims whatever overflows.
        val targetY = (heightPx * 0.5f - sizePx / 2f).roundToInt()
        val ghostColor = color.copy(alpha = alpha)
        // Keyed on the targets so the same lambda is reused until the position changes. The lambda
        // form of offset is read at placement.
        val offsetPosition: Density.() -> IntOffset = remember(targetX, targetY) {
            { IntOffset(targetX, targetY) }
        }
        Text(
            text = "g",
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset(offsetPosition)
                .wrapContentSize(Alignment.TopStart, unbounded = true),
            color = ghostColor,
            // Convertie depuis des pixels : la taille affichée reste celle
            // calculée ; wrapContentSize(unbounded) laisse la lettre dépasser
            // les contraintes du parent.
            fontSize = fontSize,
            fontFamily = berkshire,
            softWrap = false,
            lineHeight = fontSize,
        )
    }
}
