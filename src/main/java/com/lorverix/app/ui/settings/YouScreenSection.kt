/*
 * Renders the account part of a settings screen inside a parent Column, switching between a
 * sign-in form and a sync panel on the account state's signedIn flag. Account and form state
 * arrive as lambdas, so each call reads their current values. Every user action goes back to the
 * view model: field edits, submits, sync and sign-out. The signed-in panel gets its status wording
 * from SyncPanelText using the current clock. The signed-out form uses syncLine to report a failed
 * sync.
 */
package com.lorverix.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.lorverix.app.data.sync.AccountState
import com.lorverix.app.data.sync.SyncStatus
import com.lorverix.app.domain.RelativeTime
import com.lorverix.app.domain.SyncPanelText
import com.lorverix.app.ui.common.InkButton
import com.lorverix.app.ui.theme.Paper
import com.lorverix.app.ui.theme.PaperMuted
import com.lorverix.app.ui.theme.Vermilion

/**
 * Account section of the "You" screen: a sign-in form while signed out; sync status,
 * "Sync now" and "Sign out" while signed in.
 */
@Composable
internal fun ColumnScope.YouScreenSection(
    accountState: () -> AccountState,
    vm: YouViewModel,
    formState: () -> AccountFormUi,
) {
    // The layout depends only on signedIn. Username, status and pending count are read again
    // through separate accountState() calls below.
    if (accountState().signedIn) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
        ) {
            Text(
                "Signed in as ${accountState().username}",
                color = Paper,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Status lines are derived from the sync state; a problem shows in vermilion.
            val lines = SyncPanelText.lines(
                accountState().status == SyncStatus.Syncing,
                (accountState().status as? SyncStatus.Failed)?.message,
                (accountState().status as? SyncStatus.Done)?.at,
                System.currentTimeMillis(),
                accountState().pending,
                0,
            )
            // The clock is read once per composition. Any time-based wording from SyncPanelText
            // stays as it was until this section recomposes.
            Text(
                lines.headline,
                modifier = Modifier.padding(top = 2.dp),
                color = if (lines.problem) Vermilion else Paper,
                style = MaterialTheme.typography.titleMedium,
            )
            // The detail line follows the same problem flag as the headline. It turns from muted
            // to vermilion together with it.
            Text(
                lines.detail,
                color = if (lines.problem) Vermilion else PaperMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "Your shelf, sources and progress sync best-effort. Everything works offline first.",
                modifier = Modifier.padding(top = 6.dp),
                color = PaperMuted,
                style = MaterialTheme.typography.labelMedium,
            )
            // Syncing is the routine action; signing out is the secondary one.
            Row(
                modifier = Modifier.padding(top = 10.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Comparing by equality disables the button only in the Syncing state. Idle, Done
                // and Failed all allow a new sync to start.
                InkButton("Sync now", onClick = vm::syncNow, enabled = accountState().status != SyncStatus.Syncing)
                // Sign-out is drawn outlined rather than filled. This keeps it visually behind the
                // sync action.
                InkButton("Sign out", onClick = vm::signOut, filled = false)
            }
        }
    } else {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Optional. Sign in to keep your shelf, sources and progress in step with readersync.example.",
                color = PaperMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A failed sync is reported above the form.
            if (accountState().status is SyncStatus.Failed) {
                // This is only reached when the status is Failed, so syncLine yields "Sync failed:
                // " followed by that status's message.
                Text(
                    syncLine(accountState().status),
                    color = Vermilion,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The field shows whatever formState holds and passes each edit straight to
            // setUsername. The contentType semantics marks it as a username for autofill.
            OutlinedTextField(
                value = formState().username, onValueChange = vm::setUsername,
                label = { Text("Username") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                modifier = Modifier.fillMaxWidth().semantics { contentType = ContentType.Username }, colors = fieldColors(),
            )
            // The password is masked on screen only. The form state still holds and passes the
            // plain text to setPassword, and the field is tagged for password autofill.
            OutlinedTextField(
                value = formState().password, onValueChange = vm::setPassword,
                label = { Text("Password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth().semantics { contentType = ContentType.Password }, colors = fieldColors(),
            )
            // The form states why it failed.
            formState().error?.let {
                Text(it, color = Vermilion, style = MaterialTheme.typography.bodyMedium)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // While busy, this label reads "Please wait" and both buttons are disabled. A
                // second submit cannot start until the form clears busy. Passing false asks
                // submitAccount to sign in.
                InkButton(
                    if (formState().busy) "Please wait" else "Sign in",
                    onClick = { vm.submitAccount(false) },
                    enabled = !formState().busy,
                )
                // Account creation goes through the same submitAccount call with true. It shares
                // the busy gate and the error line above.
                InkButton(
                    "Create account",
                    onClick = { vm.submitAccount(true) },
                    enabled = !formState().busy,
                    filled = false,
                )
            }
        }
    }
}

/** A one-line reading of the sync status. */
internal fun syncLine(status: SyncStatus): String = when (status) {
    // The when has no else branch. If SyncStatus gains a case the compiler cannot see covered,
    // this expression stops compiling until the case is handled. Idle and Syncing are matched by
    // equality, while Done and Failed are matched by type so their fields can be read.
    SyncStatus.Idle -> "Not synced yet."
    SyncStatus.Syncing -> "Syncing…"
    is SyncStatus.Done -> "Synced ${RelativeTime.ago(status.at, System.currentTimeMillis())}."
    is SyncStatus.Failed -> "Sync failed: ${status.message}"
}
