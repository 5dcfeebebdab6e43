/*
 * Returns a click handler that launches a coroutine scrolling the pager, with animation, one page
 * past its current page.
 */
package com.syvovik.app.ui.screens

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun OnboardingNextPageAction(coroutineScope: CoroutineScope, pagerState: PagerState): () -> Unit = {
    coroutineScope.launch {
        pagerState.animateScrollToPage(pagerState.currentPage + 1)
    }
}
