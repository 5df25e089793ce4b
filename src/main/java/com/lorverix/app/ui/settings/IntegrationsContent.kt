package com.lorverix.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.lorverix.app.ui.common.InkButton
import com.lorverix.app.ui.theme.PaperMuted as paperMuted

/**
 * INTEGRATIONS — the metadata (TMDB) API key. Plugins are asked for TMDB ids; the key lets the app
 * turn a title's IMDb id into one. The key is kept sealed on the device.
 */
@Composable
internal fun IntegrationsContent(apiKey: String, onKeyChange: (String) -> Unit) {
    // Edits stay local until Save, so a half-typed key is never stored (and sealed) per keystroke.
    // A saved change from elsewhere (reset, sync) replaces the draft.
    var draft by remember(apiKey) { mutableStateOf(apiKey) }
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "A TMDB API key (v3 key or v4 read token). Plugins look titles up by their TMDB id; without a key they get the IMDb id.",
            color = paperMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedTextField(
            value = draft,
            onValueChange = { draft = it },
            label = { Text("Metadata API key") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            InkButton("Save key", onClick = { onKeyChange(draft) }, enabled = draft.trim() != apiKey)
            if (apiKey.isNotEmpty()) {
                InkButton("Remove key", onClick = { onKeyChange("") }, filled = false)
            }
        }
    }
}
