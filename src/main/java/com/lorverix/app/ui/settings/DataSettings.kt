/*
 * Builds the data settings screen in Compose. Cache size and one-off messages come from a
 * DataViewModel, and the buttons pass their actions to it. An export first stores which kind was
 * chosen, then opens the system save-file picker; the picker's callback reads that stored kind and
 * passes it to writeExport together with the chosen Uri. Clearing history and resetting the app
 * both go through a confirmation dialog controlled by local flags, and a reset also requires the
 * user to type RESET. Messages from the view model appear as toasts and are then cleared.
 */
package com.lorverix.app.ui.settings

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lorverix.app.ui.common.InkTextButton
import com.lorverix.app.ui.common.LocalContainer
import com.lorverix.app.ui.theme.InkSurface
import com.lorverix.app.ui.theme.Paper
import com.lorverix.app.ui.theme.PaperMuted
import com.lorverix.app.ui.theme.Vermilion
import kotlinx.coroutines.launch

/** Data settings: cache size, exports, clearing cache and watch history, debug info and app reset. */
@Composable
fun DataSettings(onWatchHistory: (() -> Unit)? = null) {
    val context = LocalContext.current
    val container = LocalContainer.current
    val viewModel: DataViewModel = viewModel(
        factory = viewModelFactory {
            // The factory reads container and context from the current composition, but
            // viewModel() keeps one instance for as long as its owner lives, so the initializer
            // runs only the first time.
            initializer { DataViewModel(container, context.applicationContext as Application) }
        }
    )
    val cacheBytes by viewModel.cacheBytes.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()

    // These use plain remember, not rememberSaveable, so an open dialog and any text typed into it
    // are lost if the Activity is recreated, unlike pendingExport.
    var confirmClearHistory by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }
    var resetText by remember { mutableStateOf("") }

    val scope = rememberCoroutineScope()
    // The save launcher's callback receives only the chosen Uri, so the requested export is kept
    // here until the document picker returns, saved so it outlives the Activity being recreated.
    var pendingExport by rememberSaveable { mutableStateOf<DataViewModel.Export?>(null) }
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("*/*")
    ) { uri ->
        val export = pendingExport
        // The value is cleared before the null check, so a cancelled picker, which returns a null
        // uri, cannot leave an old export behind for a later result to write.
        pendingExport = null
        if (uri != null && export != null) viewModel.writeExport(export, uri)
    }

    // The effect restarts each time message changes. Clearing the message after the toast lets the
    // same text, if sent again later, change the key and show a second time.
    LaunchedEffect(message) {
        message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearMessage()
        }
    }

    Column(modifier = Modifier.padding(horizontal = 20.dp)) {
        // The byte count is divided by 1,048,576 and shown with one decimal, so 5,242,880 bytes
        // reads "5.0 MB". A null count shows "measuring". String.format uses the default locale,
        // so the decimal point may appear as a comma.
        Text(
            text = "Cache: ${cacheBytes?.let { "%.1f MB".format(it / 1_048_576.0) } ?: "measuring"}",
            style = MaterialTheme.typography.bodyMedium,
            color = PaperMuted
        )
        // The watch history entry appears only when the caller supplies a navigation callback.
        onWatchHistory?.let { InkTextButton("Watch history", it) }
        InkTextButton("Export shelf (CSV)", onClick = {
            pendingExport = DataViewModel.Export.LibraryCsv
            saveLauncher.launch(DataViewModel.Export.LibraryCsv.fileName)
        })
        InkTextButton("Export history (CSV)", onClick = {
            pendingExport = DataViewModel.Export.HistoryCsv
            saveLauncher.launch(DataViewModel.Export.HistoryCsv.fileName)
        })
        InkTextButton("Export everything (JSON)", onClick = {
            pendingExport = DataViewModel.Export.Json
            saveLauncher.launch(DataViewModel.Export.Json.fileName)
        })
        Text(
            text = "Exports hold titles and watch times only: no sources, links or account details.",
            style = MaterialTheme.typography.labelMedium,
            color = PaperMuted
        )
        InkTextButton("Clear cache", onClick = { viewModel.clearCache() })
        InkTextButton("Clear watch history", color = Vermilion, onClick = { confirmClearHistory = true })
        // debugInfo is awaited inside the composition's coroutine scope, which is cancelled if
        // this screen leaves composition. If the service is not a ClipboardManager, the as? cast
        // gives null and nothing is copied, but the toast is still shown.
        InkTextButton("Copy debug info", onClick = {
            scope.launch {
                val info = viewModel.debugInfo()
                val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                manager?.setPrimaryClip(ClipData.newPlainText("Lorverix debug info", info))
                Toast.makeText(context, "Debug info copied.", Toast.LENGTH_SHORT).show()
            }
        })
        // The text field is emptied each time, so the reset dialog always opens blank.
        InkTextButton("Reset app…", color = Vermilion, onClick = {
            resetText = ""
            confirmReset = true
        })
    }

    // The history is cleared only through the dialog's Clear button. Dismissing the dialog or
    // pressing Cancel just closes it.
    if (confirmClearHistory) {
        AlertDialog(
            onDismissRequest = { confirmClearHistory = false },
            title = { Text("Clear watch history?") },
            text = { Text("Resume positions and last-watched times will be erased. Your shelf stays.") },
            confirmButton = {
                InkTextButton("Clear", color = Vermilion, onClick = {
                    viewModel.clearHistory()
                    confirmClearHistory = false
                })
            },
            dismissButton = {
                InkTextButton("Cancel", color = PaperMuted, onClick = { confirmClearHistory = false })
            },
            containerColor = InkSurface,
            titleContentColor = Paper,
            textContentColor = PaperMuted
        )
    }

    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text("Reset the app?") },
            text = {
                Column {
                    Text(
                        "This removes every source, your shelf, watch progress and settings from this device, " +
                            "and signs you out. Your account itself is not deleted. Type RESET to confirm."
                    )
                    // While the text does not match, the Reset button stays tappable and is only
                    // shown in the muted colour.
                    OutlinedTextField(
                        value = resetText,
                        onValueChange = { resetText = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 10.dp),
                        singleLine = true,
                        colors = fieldColors()
                    )
                }
            },
            confirmButton = {
                val typed = resetText.trim() == "RESET"
                InkTextButton("Reset", color = if (typed) Vermilion else PaperMuted, onClick = {
                    if (resetText.trim() == "RESET") {
                        // The check repeats at click time, so this line runs only when the trimmed
                        // text is exactly RESET. " RESET " passes, but "reset" or "RESET!" do not,
                        // and then the tap does nothing and the dialog stays open.
                        viewModel.resetApp()
                        confirmReset = false
                    }
                })
            },
            dismissButton = {
                InkTextButton("Cancel", color = PaperMuted, onClick = { confirmReset = false })
            },
            containerColor = InkSurface,
            titleContentColor = Paper,
            textContentColor = PaperMuted
        )
    }
}
