/*
 * Uploads one file as a delivery. It sets busy around vm.createDeliveryFromFiles. On success it
 * clears returnedFile and publishes the result's client URL to deliveryLink. On failure it shows a
 * long toast.
 */
package com.ellatra.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ellatra.app.R
import com.ellatra.app.gallery.GalleryViewModel
import java.io.File

internal class CreateDeliveryFromFile(
    private val vm: GalleryViewModel,
    private val file: File,
    private val busy: MutableState<Boolean>,
    private val returnedFile: MutableState<File?>,
    private val deliveryLink: MutableState<String?>,
    private val context: Context,
) {

    suspend operator fun invoke() {
        busy.value = true
        val result = vm.createDeliveryFromFiles(listOf(file))
        busy.value = false
        result.onSuccess {
            returnedFile.value = null
            deliveryLink.value = it.clientUrl
        }
        // The failure toast falls back to gal_publish_failed when the exception carries no
        // message.
        result.exceptionOrNull()?.let {
            Toast.makeText(
                context,
                it.message ?: context.getString(R.string.gal_publish_failed),
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
