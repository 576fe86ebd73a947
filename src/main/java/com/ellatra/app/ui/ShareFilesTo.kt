/*
 * Hands prepared files to the app named by pkg through vm.shareFilesTo. It then clears
 * pendingShare whether or not the hand-off worked.
 */
package com.ellatra.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ellatra.app.R
import com.ellatra.app.gallery.GalleryViewModel
import java.io.File

internal class ShareFilesTo(
    private val vm: GalleryViewModel,
    private val files: List<File>,
    private val pkg: String,
    private val context: Context,
    private val pendingShare: MutableState<List<File>?>,
) {

    suspend operator fun invoke() {
        val ok = vm.shareFilesTo(files, pkg)
        // Clearing on both paths dismisses the pending share, so a failure is reported only by the
        // short toast below.
        pendingShare.value = null
        // false when the target app could not be reached.
        if (!ok) {
            Toast.makeText(
                context,
                context.getString(R.string.viewer_app_not_installed),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
