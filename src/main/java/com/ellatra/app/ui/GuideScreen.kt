/*
 * Renders a full-screen guide with a close icon at the top, a scrolling body and a start button
 * pinned at the bottom. The body holds a header, seven numbered title/detail steps joined by short
 * vertical bars, and a dark closing note. The close icon and the start button both call the same
 * onFinish callback, so the caller decides what finishing means. The screen keeps no state of its
 * own beyond the scroll position. Colors and the header font come from package-level values such
 * as ink, paper and berkshire.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatra.app.R

// 첫 시작 가이드 화면. 브랜드 헤더 + 1번…7번 번호 단계 목록 + 하단 시작 버튼.
@Composable
fun GuideScreen(onFinish: () -> Unit) {
    // 문자열은 composable 스코프에서 미리 확보
    val steps = listOf(
        GuideStep(stringResource(R.string.guide_s1_title), stringResource(R.string.guide_s1_body)),
        GuideStep(stringResource(R.string.guide_s2_title), stringResource(R.string.guide_s2_body)),
        GuideStep(stringResource(R.string.guide_s3_title), stringResource(R.string.guide_s3_body)),
        GuideStep(stringResource(R.string.guide_s4_title), stringResource(R.string.guide_s4_body)),
        GuideStep(stringResource(R.string.guide_s5_title), stringResource(R.string.guide_s5_body)),
        GuideStep(stringResource(R.string.guide_s6_title), stringResource(R.string.guide_s6_body)),
        GuideStep(stringResource(R.string.guide_s7_title), stringResource(R.string.guide_s7_body)),
    )
    // The root column splits its height three ways: a fixed top row, a weighted scroll body and a
    // fixed bottom block. statusBarsPadding keeps the close row below the system status bar.
    Column(Modifier.fillMaxSize().background(paper).statusBarsPadding()) {
        // 상단 우측 X(둥근 버튼) = 닫기/건너뛰기
        Row(Modifier.fillMaxWidth().padding(start = 24.dp, top = 10.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The weighted spacer takes all free width, which pushes the icon to the end of the
            // row.
            Spacer(Modifier.weight(1f))
            // Modifier order matters here. size sets a 40dp touch target, and clip, background and
            // border shape the circle. clickable covers the whole circle. The trailing 9dp padding
            // only shrinks the drawn glyph to 22dp (40 - 2×9) and leaves the tap area at full
            // size.
            Icon(
                Icons.Filled.Close,
                contentDescription = stringResource(R.string.viewer_close),
                tint = ink,
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(cloud)
                    .border(1.6.dp, hairline, CircleShape)
                    .clickable(onClick = onFinish)
                    .padding(9.dp)
            )
        }
        // weight(1f) gives this body whatever height is left after the top row and bottom block
        // are measured, so the start button stays visible however long the steps grow. Padding
        // comes after verticalScroll, so it applies inside the scrolled content.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
        ) {
            Spacer(Modifier.height(6.dp))
            // 브랜드를 헤더 캐주얼 폰트로
            Text("Gunther", color = brand, fontSize = 34.sp,
                fontFamily = berkshire)
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.guide_title),
                color = ink, fontSize = 25.sp, fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.guide_subtitle),
                color = inkSoft, fontSize = 14.sp)

            Spacer(Modifier.height(22.dp))

            // 1번…7번 번호 워크플로우 (원형 번호 + 연결선)
            steps.forEachIndexed { i, step ->
                Row(Modifier.fillMaxWidth().padding(vertical = 9.dp),
                    verticalAlignment = Alignment.Top) {
                    // The badge is 38dp wide, and the connector bars below are offset to sit under
                    // its center.
                    Box(
                        Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(ink),
                        contentAlignment = Alignment.Center
                    ) {
                        // i is zero-based, so the first step shows 1 and the seventh shows 7.
                        Text("${i + 1}", color = onInk,
                            fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.width(16.dp))
                    // weight(1f) lets the text take the width left after the 38dp badge and the
                    // 16dp spacer, so long details wrap instead of overflowing.
                    Column(Modifier.weight(1f)) {
                        Text(step.title, color = ink,
                            fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(3.dp))
                        Text(step.detail, color = inkSoft,
                            fontSize = 13.5.sp, lineHeight = 19.sp)
                    }
                }
                // Bars are drawn only between steps: with seven steps, indexes 0 to 5 get a bar
                // and the last index, 6, gets none. A start of 18dp plus half of the 2dp width
                // puts the bar's center at 19dp, the middle of the badge.
                if (i < steps.lastIndex) {
                    Box(Modifier.padding(start = 18.dp).width(2.dp).height(10.dp)
                        .background(hairline))
                }
            }

            Spacer(Modifier.height(24.dp))

            // 마무리 안내 박스
            Text(
                stringResource(R.string.guide_outro),
                color = onInk, fontSize = 13.5.sp,
                fontWeight = FontWeight.Medium, lineHeight = 20.sp,
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp)).background(ink).padding(16.dp)
            )
            Spacer(Modifier.height(24.dp))
        }

        // 하단 고정 시작 버튼 + 리뷰어 참고 문구
        Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 14.dp)) {
            // This block sits outside the scroll column, so it stays pinned. clickable comes
            // before padding, so the whole 16dp vertical padding is part of the tap area.
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(ink).clickable(onClick = onFinish)
                    .padding(vertical = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(stringResource(R.string.action_start), color = onInk,
                    fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(6.dp))
            // An alpha of 0.85 dims inkSoft a little further, setting the hint below the button.
            Text(
                stringResource(R.string.guide_review_hint),
                color = inkSoft.copy(alpha = 0.85f),
                fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
