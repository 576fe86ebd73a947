/*
 * Shared form building blocks for the project and settings screens, each wrapping a Material3
 * control with fixed shapes, sizes and the app palette. FormField and SetField both draw a
 * single-line, full-width OutlinedTextField and both take their colours from fieldColors, so a
 * change there reaches every text field at once. TapField copies those fields' height with a
 * clickable Row rather than an editable field. Segmented, InkToggle and DeliveryChip keep no state
 * of their own: the caller passes the current value and gets the choice back through a callback.
 * PickerDropdown keeps one local flag, whether its menu is open.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ═══════════════════════════════════════════════════════════════════════════
//  Champs et contrôles partagés des formulaires (projet, réglages)
// ═══════════════════════════════════════════════════════════════════════════

/** Bordure hairline au repos, ink quand le champ a le focus. */
@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = ink,
    unfocusedTextColor = ink,
    focusedBorderColor = ink,
    unfocusedBorderColor = hairline,
    focusedLabelColor = ink,
    unfocusedLabelColor = inkSoft,
    focusedLeadingIconColor = inkSoft,
    unfocusedLeadingIconColor = inkSoft,
    focusedTrailingIconColor = ink,
    unfocusedTrailingIconColor = ink,
    focusedPlaceholderColor = inkSoft,
    unfocusedPlaceholderColor = inkSoft,
    cursorColor = ink,
)

/**
 * Champ de saisie sur une ligne, avec son libellé. L'icône de fin n'est cliquable que si
 * [onTrailingIconClick] est donné.
 */
@Composable
internal fun FormField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    trailingIcon: ImageVector? = null,
    onTrailingIconClick: (() -> Unit)? = null,
    trailingIconDescription: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // The field always asks for the full width allowed by the caller's modifier. leadingIcon and
    // trailingIcon stay null when no icon is passed, so OutlinedTextField draws no icon slot for
    // them.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = modifier.fillMaxWidth(),
        leadingIcon = leadingIcon?.let { { Icon(it, null, Modifier.size(18.dp)) } },
        trailingIcon = trailingIcon?.let {
            {
                // The click modifier is added only when onTrailingIconClick is non-null; without
                // it the icon is drawn but does nothing when tapped. A null
                // trailingIconDescription leaves the icon with no accessibility label.
                Icon(
                    it, trailingIconDescription,
                    Modifier.size(20.dp).let { m -> if (onTrailingIconClick != null) m.clickable(onClick = onTrailingIconClick) else m },
                )
            }
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(12.dp),
        colors = fieldColors(),
    )
}

/** Champ en lecture seule : un tap appelle [onClick] (ex. le sélecteur de date). */
@Composable
internal fun TapField(
    value: String,
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Aligné sur les OutlinedTextField voisins : même hauteur, sous la place de leur libellé.
    Row(
        modifier
            .padding(top = 8.dp)
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, hairline, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null content description, so only the two texts below describe the field.
        Icon(icon, null, Modifier.size(18.dp), tint = inkSoft)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(label, color = inkSoft, fontSize = 11.sp)
            // maxLines = 1 keeps the value on a single line so the row stays at the 56 dp minimum
            // of its neighbours; longer values are cut off.
            Text(value, color = ink, fontSize = 15.sp, maxLines = 1)
        }
    }
}

/** Champ des réglages : pas de libellé, seulement un texte indicatif tant qu'il est vide. */
@Composable
internal fun SetField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // Unlike FormField, this field has no label, no icons and a 10 dp corner radius. The
    // placeholder disappears once value is non-empty, so a filled field shows nothing that names
    // it.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = { Text(hint) },
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(10.dp),
        colors = fieldColors(),
    )
}

/** Choix unique parmi [options], en segments de même largeur ; le segment choisi est plein. */
@Composable
internal fun <T> Segmented(
    options: List<T>,
    selected: T,
    label: @Composable (T) -> String,
    onSelect: (T) -> Unit,
) {
    // The 3 dp inner padding leaves a gap between the 12 dp outer border and the 9 dp rounded
    // segments inside it.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(1.6.dp, hairline, RoundedCornerShape(12.dp))
            .padding(3.dp),
    ) {
        // Each option gets weight 1, so n options split the row into n equal segments; an empty
        // list leaves only the bordered frame. The selected segment is found by equality, so no
        // segment is filled when selected is not in options, and every equal copy is filled when
        // options holds duplicates.
        options.forEach { option ->
            val on = option == selected
            // clickable comes before padding, so the whole padded segment takes taps. onSelect
            // also fires for the option that is already selected.
            Text(
                label(option),
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (on) ink else paper)
                    .clickable { onSelect(option) }
                    .padding(vertical = 9.dp),
                color = if (on) onInk else ink,
                fontSize = 13.sp,
                fontWeight = if (on) FontWeight.Medium else FontWeight.Normal,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Interrupteur aux couleurs de l'app ; [onToggle] décide de la nouvelle valeur. */
@Composable
internal fun InkToggle(
    checked: Boolean,
    onToggle: () -> Unit,
) {
    // The value that Switch proposes is thrown away and onToggle gets no argument, so the caller
    // must flip its own state; checked only shows what the caller passes back.
    Switch(
        checked = checked,
        onCheckedChange = { onToggle() },
        colors = SwitchDefaults.colors(
            checkedThumbColor = onInk,
            checkedTrackColor = ink,
            checkedBorderColor = ink,
            uncheckedThumbColor = inkSoft,
            uncheckedTrackColor = paper,
            uncheckedBorderColor = hairline,
        ),
    )
}

/** Bouton avec le choix courant ; un tap ouvre la liste des [options]. */
@Composable
internal fun <T> PickerDropdown(
    label: String,
    icon: ImageVector?,
    options: List<DropOption<T>>,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The open flag is remembered locally: it survives recomposition but resets to closed when
    // this composable leaves the composition.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        // The whole pill opens the menu, not just the arrow. label is shown as given and is not
        // worked out from options, so the caller must keep it in step with the current choice.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(999.dp))
                .border(1.6.dp, hairline, RoundedCornerShape(999.dp))
                .clickable { expanded = true }
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                Icon(icon, null, Modifier.size(16.dp), tint = inkSoft)
                Spacer(Modifier.width(6.dp))
            }
            // weight(1f) gives the label all the free width between the optional icon and the
            // arrow, and maxLines = 1 truncates long labels so the pill stays one row high.
            Text(label, Modifier.weight(1f), color = ink, fontSize = 13.sp, maxLines = 1)
            Icon(Icons.Filled.ArrowDropDown, null, Modifier.size(18.dp), tint = inkSoft)
        }
        // Tapping outside the menu only closes it; onSelect is not called.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Picking an item closes the menu and then calls onSelect with that option's value, so
            // the menu closes even when the caller ignores the choice.
            options.forEach { opt ->
                DropdownMenuItem(
                    text = { PickerDropdownOptionText(opt)() },
                    onClick = {
                        expanded = false
                        onSelect(opt.value)
                    },
                )
            }
        }
    }
}

/** Canal de livraison : pastille pleine quand il est choisi. Le QR, canal principal, prend la couleur de marque. */
@Composable
internal fun DeliveryChip(
    label: String,
    icon: ImageVector?,
    qr: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // fill is used only while the chip is selected: brand for the QR channel, ink otherwise. An
    // unselected chip is paper with a hairline border whatever qr is.
    val fill = if (qr) brand else ink
    // Background and border both switch on selected, so a selected chip is one solid pill with no
    // separate outline.
    Row(
        Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) fill else paper)
            .border(1.6.dp, if (selected) fill else hairline, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and text turn onInk when selected so they stay readable over fill, and are ink
        // otherwise.
        if (icon != null) {
            Icon(icon, null, Modifier.size(16.dp), tint = if (selected) onInk else ink)
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = if (selected) onInk else ink, fontSize = 13.sp)
    }
}
