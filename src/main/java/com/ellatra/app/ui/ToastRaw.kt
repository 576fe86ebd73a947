package com.ellatra.app.ui

import android.content.Context
import android.widget.Toast
import com.ellatra.app.R

/** Toast shown when the photo's file could not be prepared (export, import, send). */
internal fun Context.toastRaw() {
    Toast.makeText(this, getString(R.string.editor_raw_unavailable), Toast.LENGTH_LONG).show()
}

@JvmName("toastRawIn")
internal fun toastRaw(context: Context) = context.toastRaw()
