package com.ellatra.app.data

import com.ellatra.app.edit.EditState

/**
 * Un rendu nommé : réglages d'édition + nom.
 */
data class SavedRendu(val name: String, val edit: EditState)
