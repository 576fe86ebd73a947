/*
 * Shows a centered title over a short bar on a full-screen background, fades both in, then calls
 * onDone. One launched effect flips shown to start the alpha animation, waits, and hands control
 * back through the callback.
 */
package com.ellatra.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onDone: () -> Unit) {
    // Starts false so the first frame draws at alpha 0; setting it true is what starts the fade.
    var shown by remember { mutableStateOf(false) }
    // The 600 ms fade ends well inside the 1300 ms wait, so the content stays fully opaque for
    // about 700 ms before onDone.
    val alpha by animateFloatAsState(if (shown) 1f else 0f, tween(600), label = "splashAlpha")
    // Keyed on Unit, so it runs once per entry into composition; leaving composition cancels the
    // delay and onDone is not called.
    LaunchedEffect(Unit) { shown = true; delay(1300); onDone() }

    Box(Modifier.fillMaxSize().background(Paper), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.alpha(alpha),
        ) {
            Text("Aldous", color = Brand, fontSize = 56.sp, fontFamily = Berkshire)
            Spacer(Modifier.height(14.dp))
            Box(
                Modifier.width(28.dp).height(2.dp)
                    .clip(RoundedCornerShape(2.dp)).background(Brand),
            )
        }
    }
}
