/*
 * Lets callers copy text in one call instead of fetching ClipboardManager themselves.
 */
package com.obraren.tool.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipboardUtils {
    /**
     * Puts the text on the system clipboard.
     */
    fun copy(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The new clip replaces any earlier one, and its label is null.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
    }
}
