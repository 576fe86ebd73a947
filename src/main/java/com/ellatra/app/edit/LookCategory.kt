package com.ellatra.app.edit

/** Ordered group of looks paired with its label. */
data class LookCategory(val label: String, val looks: List<Look>)
