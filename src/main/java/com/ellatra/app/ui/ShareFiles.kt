/*
 * Sends prepared files through the model to the app with package pkg, then clears the pending
 * share.
 */
package com.ellatra.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ellatra.app.R
import com.ellatra.app.gallery.GalleryViewModel
import java.io.File

internal suspend fun shareFiles(
	vm: GalleryViewModel,
	files: List<File>,
	pkg: String,
	context: Context,
	pendingShare: MutableState<List<File>?>
) {
	val shared = vm.shareFilesTo(files, pkg)
	// This is cleared whether or not sharing worked, and a false result toasts that the app is
	// missing.
	pendingShare.value = null
	if (!shared) {
		Toast.makeText(context, context.getString(R.string.viewer_app_not_installed), Toast.LENGTH_SHORT).show()
	}
}
