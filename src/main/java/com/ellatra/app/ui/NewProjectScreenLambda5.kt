package com.ellatra.app.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Zero-argument callback that holds the function, flag, text, preferences and twenty states, and
 * passes them unchanged to submitNewProject on every invoke.
 */
class NewProjectScreenLambda5(
    private val function: Function5<*, *, *, *, *, *>,
    private val flag: Boolean,
    private val text: String,
    private val preferences: SharedPreferences,
    private val state0: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val state6: MutableState<*>,
    private val state7: MutableState<*>,
    private val state8: MutableState<*>,
    private val state9: MutableState<*>,
    private val state10: MutableState<*>,
    private val state11: MutableState<*>,
    private val state12: MutableState<*>,
    private val state13: MutableState<*>,
    private val state14: MutableState<*>,
    private val state15: MutableState<*>,
    private val state16: MutableState<*>,
    private val state17: MutableState<*>,
    private val state18: MutableState<*>,
    private val state19: MutableState<*>,
) : () -> Any? {
    /**
     * Returns whatever submitNewProject returns. The arguments must stay in its parameter order,
     * state0 through state19 in sequence.
     */
    override fun invoke(): Any? =
        submitNewProject(function, flag, text, preferences, state0, state1, state2, state3, state4,
            state5, state6, state7, state8, state9, state10, state11, state12,
            state13, state14, state15, state16, state17, state18, state19)
}
