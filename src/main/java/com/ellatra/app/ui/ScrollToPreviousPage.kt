/*
 * Animates the pager to the page before its current one.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPreviousPage(pager: PagerState) {
	pager.animateScrollToPage(pager.currentPage - 1)
}
