package com.ellatra.app.ui

import androidx.compose.runtime.Composer
import com.ellatra.app.domain.PhotographerProfile

/**
 * Restart lambda of the settings screen: it holds the screen's 24 arguments plus its three
 * changed-flag words and its defaults mask, and hands them to the recomposition entry point.
 */
class SettingsScreenRecomposeLambda(
    val profile: PhotographerProfile,
    val callback: Function1<*, *>,
    val action: Function0<*>,
    val action2: Function0<*>,
    val action3: Function0<*>,
    val action4: Function0<*>,
    val action5: Function0<*>,
    val action6: Function0<*>,
    val text: String,
    val text2: String,
    val flag: Boolean,
    val pairCallback: Function2<*, *, *>,
    val action7: Function0<*>,
    val action8: Function0<*>,
    val flag2: Boolean,
    val text3: String,
    val action9: Function0<*>,
    val number: Int,
    val callback2: Function1<*, *>,
    val action10: Function0<*>,
    val action11: Function0<*>,
    val items: List<*>,
    val callback3: Function1<*, *>,
    val callback4: Function1<*, *>,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaultMask: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Arguments are passed by position, in constructor order, then composer and changedFlags last;
     * reordering or adding a field must match settingsScreenRecompose's parameter order exactly.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        return settingsScreenRecompose(profile, callback, action, action2, action3, action4, action5, action6, text, text2, flag, pairCallback, action7, action8, flag2, text3, action9, number, callback2, action10, action11, items, callback3, callback4, changed, changed1, changed2, defaultMask, composer, changedFlags)
    }
}
