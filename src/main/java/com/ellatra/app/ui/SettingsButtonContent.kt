/*
 * Draws a pill-shaped settings button that sits above the system bars. Tapping it only sets the
 * shared panelVisible state to true, and nothing here sets it back to false. The composable is an
 * extension on an AnimatedVisibilityScope, so it is placed as the content of an animated
 * visibility block.
 */
package com.ellatra.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatra.app.R

internal class SettingsButtonContent(
    private val panelVisible: MutableState<Boolean>
) {
    /**
     * The extension receiver only limits where this can be called, because the body never uses the
     * scope.
     */
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        // The insets and bottom padding sit outside the clip and the click area. The 999dp radius
        // is larger than any half-height, so the shape is a full pill, and the trailing padding
        // falls inside the tap target.
        Row(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.systemBars)
                .padding(bottom = 18.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Color.White.copy(alpha = 0.92f))
                .clickable { panelVisible.value = true }
                .padding(horizontal = 18.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same string serves as both the icon's accessibility description and the visible
            // label.
            val settingsDescription = stringResource(R.string.editor_settings)
            Icon(
                imageVector = Icons.Filled.KeyboardArrowUp,
                contentDescription = settingsDescription,
                modifier = Modifier.size(18.dp),
                tint = Color.Black
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = stringResource(R.string.editor_settings),
                color = Color.Black,
                fontSize = 12.sp
            )
        }
    }
}
