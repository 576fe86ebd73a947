/*
 * Shows a five-slide swipeable introduction in Jetpack Compose and returns control only through
 * the onFinish callback. One pager state drives three things: the visible slide, the dot indicator
 * and the bottom button. The bottom button moves one page forward with an animated scroll, but on
 * the last page it calls onFinish instead. The close icon at the top calls onFinish from any page.
 */
package com.ellatra.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Cable
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatra.app.R
import kotlinx.coroutines.launch

/** Swipeable intro deck; the close button, or the button on the last slide, calls [onFinish]. */
@Composable
fun PresentationScreen(onFinish: () -> Unit) {
    // The list is rebuilt on every recomposition because stringResource can only be called during
    // composition. Its order sets the page order and the number of dots.
    val slides = listOf(
        Slide(Icons.Outlined.Cable,        stringResource(R.string.pres_s1_eyebrow), stringResource(R.string.pres_s1_title), stringResource(R.string.pres_s1_body)),
        Slide(Icons.Outlined.Visibility,   stringResource(R.string.pres_s2_eyebrow), stringResource(R.string.pres_s2_title), stringResource(R.string.pres_s2_body)),
        Slide(Icons.Outlined.AutoAwesome,  stringResource(R.string.pres_s3_eyebrow), stringResource(R.string.pres_s3_title), stringResource(R.string.pres_s3_body)),
        Slide(Icons.Outlined.QrCode2,      stringResource(R.string.pres_s4_eyebrow), stringResource(R.string.pres_s4_title), stringResource(R.string.pres_s4_body)),
        Slide(Icons.Outlined.ReceiptLong,  stringResource(R.string.pres_s5_eyebrow), stringResource(R.string.pres_s5_title), stringResource(R.string.pres_s5_body)),
    )
    // pageCount is a lambda, so the pager reads slides.size when it needs it. With five slides the
    // pages are indexed 0 to 4.
    val pager = rememberPagerState(pageCount = { slides.size })
    val scope = rememberCoroutineScope()
    // This reads pager.currentPage, so it is recomputed as the page changes and keeps the button
    // label and action in step with the pager. With five slides it is true only on index 4.
    val isLast = pager.currentPage == slides.lastIndex

    Box(Modifier.fillMaxSize().background(paper)) {
        // It is drawn before the Column inside the Box, so it sits behind all other content.
        GhostBrandG()
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 24.dp, end = 20.dp, top = 10.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Gunther", color = brand, fontSize = 30.sp, fontFamily = Berkshire)
                // The weighted spacer takes all free width and pushes the close icon to the end of
                // the row.
                Spacer(Modifier.weight(1f))
                // clickable comes after clip, background and border but before padding(9.dp). The
                // whole 40dp circle reacts to touch, while the padding only shrinks the glyph
                // inside it.
                Icon(
                    Icons.Filled.Close, contentDescription = stringResource(R.string.viewer_close),
                    modifier = Modifier.size(40.dp).clip(CircleShape).background(cloud)
                        .border(1.6.dp, hairline, CircleShape).clickable(onClick = onFinish).padding(9.dp),
                    tint = ink,
                )
            }
            // weight(1f) gives the pager whatever height is left between the header row and the
            // footer.
            HorizontalPager(state = pager, modifier = Modifier.fillMaxWidth().weight(1f)) { index ->
                val s = slides[index]
                // Each page gets its own remembered scroll state, so a slide whose text is taller
                // than the page can scroll within it.
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 30.dp),
                    verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start,
                ) {
                    Box(
                        Modifier.size(74.dp).clip(RoundedCornerShape(22.dp)).background(cloud)
                            .border(1.dp, hairline, RoundedCornerShape(22.dp)),
                        contentAlignment = Alignment.Center,
                    ) { Icon(s.icon, null, Modifier.size(34.dp), tint = ink) }
                    Spacer(Modifier.height(26.dp))
                    // The eyebrow text is uppercased at display time, not in the string resource.
                    Text(s.eyebrow.uppercase(), color = inkSoft, fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.sp)
                    Spacer(Modifier.height(10.dp))
                    Text(s.title, color = ink, fontSize = 27.sp, fontWeight = FontWeight.Medium, lineHeight = 33.sp)
                    Spacer(Modifier.height(14.dp))
                    Text(s.body, color = inkSoft, fontSize = 15.sp, lineHeight = 23.sp)
                }
            }
            Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // One dot is drawn for each slide index, so the indicator always matches
                // slides.size.
                slides.indices.forEach { i ->
                    val active = pager.currentPage == i
                    // The width animates between 22dp for the active dot and 7dp for the others.
                    // Its value is read as a delegate and converted with w.dp.
                    val w by animateFloatAsState(if (active) 22f else 7f, label = "dot")
                    Box(Modifier.padding(horizontal = 3.dp).height(7.dp).width(w.dp).clip(CircleShape).background(if (active) ink else hairline))
                }
            }
            Text(
                stringResource(if (isLast) R.string.action_start else R.string.pres_next),
                Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp)
                    .clip(RoundedCornerShape(14.dp)).background(ink)
                    .clickable {
                        // animateScrollToPage is a suspend function, so it runs in the remembered
                        // coroutine scope. The target currentPage + 1 stays in range because on
                        // the last page the isLast branch calls onFinish instead. For example, on
                        // page 3 the button scrolls to page 4.
                        if (isLast) onFinish() else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
                    }
                    .padding(vertical = 15.dp),
                color = onInk, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}
