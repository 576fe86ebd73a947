/*
 * Collects four optional onboarding answers (a profile type, a discovery source, an activity and a
 * city) and reports them through onFinish. Each answer is local Compose state, null or empty until
 * chosen, and the finish button passes them as they are. The skip link ignores any answers and
 * reports three nulls and an empty city. Question supplies the spacing and label above each field.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatra.app.R
import com.ellatra.app.domain.DiscoverySource
import com.ellatra.app.domain.PhotographerActivity
import com.ellatra.app.domain.ProfileType

/**
 * Profil d'accueil : type, origine, activité et ville. « Passer » rend tout vide ; chaque
 * question peut aussi rester sans réponse.
 */
@Composable
fun OnboardingProfileScreen(
    onFinish: (ProfileType?, DiscoverySource?, PhotographerActivity?, String) -> Unit,
) {
    // null means unanswered, and onFinish receives it unchanged.
    var type by remember { mutableStateOf<ProfileType?>(null) }
    var source by remember { mutableStateOf<DiscoverySource?>(null) }
    var activity by remember { mutableStateOf<PhotographerActivity?>(null) }
    // Passed to onFinish without trimming, so surrounding spaces typed by the user come through.
    var city by remember { mutableStateOf("") }
    // Read once so each dropdown can use it as its label until an answer is picked.
    val choose = stringResource(R.string.select_choose)
    Column(
        Modifier
            .fillMaxSize().background(paper)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 26.dp)
    ) {
        Row(Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Gunther", Modifier.weight(1f), color = brand, fontSize = 30.sp, fontFamily = berkshire)
            // Skip discards anything already chosen and reports three nulls and an empty city.
            Text(
                stringResource(R.string.onboarding_skip),
                Modifier.clip(RoundedCornerShape(999.dp)).clickable { onFinish(null, null, null, "") }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = inkSoft, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.onboarding_title), color = ink, fontSize = 25.sp,
            fontWeight = FontWeight.Medium, lineHeight = 31.sp)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.onboarding_subtitle), color = inkSoft, fontSize = 15.sp, lineHeight = 22.sp)

        Question(stringResource(R.string.onboarding_you_are))
        // Each option carries the enum value, its label and whether it is the current answer. The
        // list holds only the enum entries, and selecting one replaces the answer.
        PickerDropdown(
            label = type?.let { stringResource(it.labelRes) } ?: choose,
            icon = null,
            options = ProfileType.entries.map { DropOption(it, stringResource(it.labelRes), it == type) },
            onSelect = { type = it },
        )
        Question(stringResource(R.string.onboarding_how_found))
        PickerDropdown(
            label = source?.let { stringResource(it.labelRes) } ?: choose,
            icon = null,
            options = DiscoverySource.entries.map { DropOption(it, stringResource(it.labelRes), it == source) },
            onSelect = { source = it },
        )
        Question(stringResource(R.string.onboarding_shoot))
        PickerDropdown(
            label = activity?.let { stringResource(it.labelRes) } ?: choose,
            icon = null,
            options = PhotographerActivity.entries.map { DropOption(it, stringResource(it.labelRes), it == activity) },
            onSelect = { activity = it },
        )
        Question(stringResource(R.string.onboarding_city))
        // SetField gets the current text and a setter that replaces city on each edit.
        SetField(city, { city = it }, stringResource(R.string.onboarding_city_hint))

        Spacer(Modifier.height(30.dp))
        // Finish passes whatever is set now, so any null or blank answer reaches onFinish as such.
        Text(
            stringResource(R.string.onboarding_finish),
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(ink)
                .clickable { onFinish(type, source, activity, city) }.padding(vertical = 16.dp),
            color = onInk, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(30.dp))
    }
}

/**
 * Puts 22 dp above the label and 8 dp below, the same spacing as SectionCap on the project form.
 */
@Composable
private fun Question(text: String) {
    Spacer(Modifier.height(22.dp))
    Text(text, color = ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
}
