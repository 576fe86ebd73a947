package com.ellatra.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Désenregistre un [LifecycleEventObserver] du [LifecycleOwner] à la sortie de composition. */
class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Returned from a DisposableEffect, so the observer added on entry is removed when composition
     * leaves.
     */
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
