package com.ellatra.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.ellatra.app.R
import java.io.File

/** Envoi de fichiers locaux vers d'autres apps (partage, retouche externe) via le FileProvider de l'app. */
object Sharing {

    private fun uri(context: Context, f: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", f)

    /**
     * Partage [files] avec l'app [packageName] ; un nom vide ouvre le sélecteur d'apps.
     * Renvoie false si l'app visée ne peut pas être ouverte.
     */
    fun shareFilesTo(context: Context, files: List<File>, packageName: String, subject: String, text: String): Boolean {
        if (files.isEmpty()) return false
        val uris = ArrayList(files.map { uri(context, it) })
        val send = (if (uris.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
            else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris))
            .setType("image/*")
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, text)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val intent = if (packageName.isBlank()) {
            Intent.createChooser(send, context.getString(if (uris.size == 1) R.string.share_send else R.string.share_send_photos))
        } else send.setPackage(packageName)
        // Lancé depuis le contexte de l'application : nouvelle tâche obligatoire.
        return runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
    }

    /** Intent « Ouvrir dans… » pour retoucher [file] dans une autre app (lecture et écriture accordées). */
    fun editIntent(context: Context, file: File): Intent {
        val edit = Intent(Intent.ACTION_EDIT)
            .setDataAndType(uri(context, file), "image/jpeg")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return Intent.createChooser(edit, context.getString(R.string.share_open_in))
    }
}
