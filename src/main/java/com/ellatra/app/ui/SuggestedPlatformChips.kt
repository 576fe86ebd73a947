/*
 * Renders one pill-shaped text chip per platform in remaining, laid out by the enclosing flow row
 * so chips wrap across lines. Tapping a chip appends a SocialLink for that platform with an empty
 * string to the shared state, assigning a new list so readers of that state recompose.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellatra.app.domain.SocialLink
import com.ellatra.app.domain.SocialPlatform
import com.ellatra.app.domain.displayText

/** Suggested social networks still missing from the profile — tap to add. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.SuggestedPlatformChips(
    remaining: List<SocialPlatform>,
    socials: MutableState<List<SocialLink>>,
) {
    // Clip runs before clickable so the ripple stays inside the 999.dp pill, and padding comes
    // after it so the padded area also takes taps.
    remaining.forEach { suggestion ->
        Text(
            "+ ${suggestion.displayText()}",
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .border(1.6.dp, hairline, RoundedCornerShape(999.dp))
                .clickable { socials.value = socials.value + SocialLink(suggestion, "") }
                .padding(horizontal = 11.dp, vertical = 7.dp),
            color = ink,
            fontSize = 12.sp,
        )
    }
}
