/*
 * Draws a row of two text buttons for a source's manifest URL. The first copies the URL to the
 * system clipboard and confirms with a toast. The second hands the URL to another app through the
 * system share chooser.
 */
package com.lorverix.app.ui.sources

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorverix.app.domain.model.Source
import com.lorverix.app.ui.common.InkTextButton

@Composable
internal fun LazyItemScope.CopyAndShareRow(
    context: Context,
    source: Source,
) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        InkTextButton(
            "Copy link",
            onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                clipboard?.setPrimaryClip(ClipData.newPlainText("Manifest URL", source.manifestUrl))
                Toast.makeText(context, "Link copied.", Toast.LENGTH_SHORT).show()
            },
        )
        InkTextButton("Share", onClick = { shareLink(source, context) })
    }
}

private fun shareLink(source: Source, context: Context) {
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, source.manifestUrl)
    // FLAG_ACTIVITY_NEW_TASK lets startActivity launch the chooser even when the given context is
    // not an Activity.
    runCatching { context.startActivity(Intent.createChooser(intent, "Share source link").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    // Failures such as having no app to share with are ignored.
}
