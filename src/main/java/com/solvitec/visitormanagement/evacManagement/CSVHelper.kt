package com.solvitec.visitormanagement.evacManagement

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileWriter
import java.io.IOException

object CSVHelper {

    /**
     * Writes <app external files dir>/<fileName>.csv (internal files dir if there is no external
     * one): a header "Name,Email,Mobile,<statusHeader>" and one row per person. The file is
     * rewritten on every call.
     */
    @JvmStatic
    fun evacuationListFile(context: Context, fileName: String, list: ArrayList<EvacModel>, statusHeader: String): File {
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        val file = File(dir, "$fileName.csv")
        try {
            FileWriter(file).use { writer ->
                writer.append("Name,Email,Mobile,").append(escape(statusHeader)).append("\n")
                for (model in list) {
                    writer.append(escape(model.name)).append(",")
                        .append(escape(model.email)).append(",")
                        .append(escape(model.mobile)).append(",")
                        .append(statusText(model.currentStatus)).append("\n")
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return file
    }

    /**
     * Offers the file to other apps with ACTION_SEND. A content URI is used when the app declares a
     * FileProvider with authority "<package>.fileprovider"; otherwise a file URI.
     */
    @JvmStatic
    fun shareFile(file: File, context: Context) {
        val uri: Uri = try {
            FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        } catch (e: IllegalArgumentException) {
            Uri.fromFile(file)
        }
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/csv"
        intent.putExtra(Intent.EXTRA_SUBJECT, file.name)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, "Share evacuation list"))
    }

    private fun statusText(status: Int): String {
        return when (status) {
            1 -> "Safe"
            2 -> "UnSafe"
            else -> "UnKnown"
        }
    }

    private fun escape(value: String?): String {
        val text = value ?: ""
        return if (text.contains(",") || text.contains("\"") || text.contains("\n")) {
            "\"" + text.replace("\"", "\"\"") + "\""
        } else {
            text
        }
    }
}
