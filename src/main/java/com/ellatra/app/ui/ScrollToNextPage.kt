/*
 * Animates the pager to the page after its current one.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(pager: PagerState) {
	pager.animateScrollToPage(pager.currentPage + 1)
}
