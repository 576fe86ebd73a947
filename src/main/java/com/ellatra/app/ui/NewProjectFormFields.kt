/*
 * Renders the new-project form's name, date, place and client inputs as a composable function
 * object. Each field reads from and writes back to a MutableState supplied by the caller, so the
 * caller owns the form values and recomposition follows their changes. The date field is not typed
 * into; tapping it only raises the date-picker flag and leaves showing the picker to the caller.
 * The place field's trailing icon passes the context, permission launcher, scope, unavailable
 * message and place state to requestLocate.
 */
package com.ellatra.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Place
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ellatra.app.R
import kotlinx.coroutines.CoroutineScope

/**
 * Holding the states rather than plain values lets invoke both display and update them without
 * keeping any form data itself.
 */
internal class NewProjectFormFields(
    private val nameState: MutableState<String>,
    private val clientState: MutableState<String>,
    private val placeState: MutableState<String>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val locUnavailableMsg: String,
    private val askLocation: ManagedActivityResultLauncher<String, Boolean>,
    private val dateState: MutableState<String>,
    private val showDatePickerState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        FormField(value = nameState.value, onValueChange = {
            nameState.value = it
        }, label = stringResource(R.string.np_field_name))
        Spacer(Modifier.height(8.dp))

        // Date + Lieu sur une ligne
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // A tap only sets the flag to true; clearing it and writing a chosen date into
            // dateState happen outside this class.
            TapField(
                dateState.value,
                stringResource(R.string.np_field_date),
                Icons.Outlined.CalendarMonth,
                Modifier.weight(1f),
            ) { showDatePickerState.value = true }
            // Both row children use weight(1f), so the date and place fields split the row's width
            // equally after the 8 dp gap.
            FormField(
                value = placeState.value,
                onValueChange = { placeState.value = it },
                label = stringResource(R.string.np_field_place),
                modifier = Modifier.weight(1f),
                leadingIcon = Icons.Outlined.Place,
                trailingIcon = Icons.Outlined.MyLocation,
                trailingIconDescription = stringResource(R.string.np_my_location),
                onTrailingIconClick = {
                    requestLocate(context, askLocation, scope, locUnavailableMsg, placeState)
                },
            )
        }

        Spacer(Modifier.height(8.dp))
        FormField(
            value = clientState.value,
            onValueChange = { clientState.value = it },
            label = stringResource(R.string.np_field_client),
            leadingIcon = Icons.Outlined.Person,
        )

    }
}
