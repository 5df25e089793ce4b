/*
 * Draws the player's watch-party controls, picking an active-room view or a start/join view from
 * the party controller's state. PartySection collects that state once and hands the same snapshot
 * to ActiveParty or NoParty, so both redraw on every state change. User actions go back through
 * the controllers: join and leave on PartyController, start on PlayerController. Copy and share
 * both use the link built from the room code. The start and join actions check the busy flag, so
 * taps made while a start or join is running do nothing.
 */
package com.lorverix.app.ui.player

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorverix.app.data.party.PartyController
import com.lorverix.app.data.party.PartyPhase
import com.lorverix.app.data.party.PartyUiState
import com.lorverix.app.domain.party.PartyLogic
import com.lorverix.app.ui.settings.fieldColors
import com.lorverix.app.ui.theme.Gold as gold
import com.lorverix.app.ui.theme.PaperMuted as paperMuted
import com.lorverix.app.ui.theme.Vermilion as vermilion

/**
 * The watch-party block shown inside the player's party panel.
 *
 * With no party it offers "Start a watch party" and a join field; once a room
 * is active it shows the code, the share link to copy, who hosts, and a
 * Leave / End control. State is read on the lifecycle.
 */
@Composable
fun PartySection(c: PlayerController) {
    val party = c.party
    SectionLabel("Watch party")
    // With no controller, only a notice is drawn, and the early return skips the state collection
    // below.
    if (party == null) {
        Muted("Watch parties are unavailable in this build.")
        return
    }

    val s by party.state.collectAsStateWithLifecycle()
    // The active flag picks the view, and both views read the same snapshot, so labels and busy
    // checks agree.
    if (s.active) ActiveParty(c, party, s) else NoParty(c, party, s)
}

@Composable
private fun ActiveParty(c: PlayerController, party: PartyController, s: PartyUiState) {
    val context: Context = LocalContext.current
    // A null code or a null link becomes an empty string, so the Text, clipboard and share calls
    // always get a non-null value.
    val code = s.code.orEmpty()
    val link = PartyLogic.shareLink(code).orEmpty()

    // Room code; screen readers spell it out character by character.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            code,
            color = gold,
            style = MaterialTheme.typography.headlineMedium.copy(
                fontWeight = FontWeight.Bold,
                letterSpacing = 5.sp,
            ),
            modifier = Modifier.semantics {
                // Joining the characters with spaces makes a code such as "AB12" read as "Party
                // code A B 1 2".
                contentDescription = "Party code " + code.toCharArray().joinToString(" ")
            },
        )
        Text(
            if (s.host) "Host" else "Guest",
            color = paperMuted,
            style = MaterialTheme.typography.labelMedium,
        )
    }
    Spacer(Modifier.height(4.dp))
    // A null hostName falls back to "the host" through the elvis operator, and a blank one falls
    // back through ifBlank.
    Muted(
        if (s.host) "You are the host. Everyone follows your play, pause and seek."
        else "Following ${s.hostName?.ifBlank { "the host" } ?: "the host"}. Your controls are overridden.",
    )
    // The count appears only above one member, so a host alone in the room sees no count.
    if (s.members > 1) Muted("${s.members} in the room")

    Spacer(Modifier.height(8.dp))
    Text(link, color = paperMuted, style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(8.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The safe cast turns a missing clipboard service into null, so setPrimaryClip is skipped
        // instead of throwing.
        PillButton("Copy link", onClick = {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            cm?.setPrimaryClip(ClipData.newPlainText("Watch party link", link))
            c.showHud("Watch party link copied")
        })
        PillButton("Share", onClick = { shareParty(context, link, c.request.title) })
    }

    Spacer(Modifier.height(10.dp))
    // Host and guest both call leave(); only the label differs by role.
    PillButton(if (s.host) "End party" else "Leave", onClick = { party.leave() })
    s.warning?.let {
        Spacer(Modifier.height(6.dp))
        Muted(it)
    }
}

@Composable
private fun NoParty(c: PlayerController, party: PartyController, s: PartyUiState) {
    val keyboard = LocalSoftwareKeyboardController.current
    // The text is kept across recompositions but starts empty again whenever NoParty re-enters
    // composition, for example after the party ends.
    var joinCode by remember { mutableStateOf("") }

    Muted("Start a room and everyone follows your play, pause and seek. Each device streams on its own.")
    Spacer(Modifier.height(8.dp))
    // The label follows the phase, while the busy flag alone gates the call, so repeated taps
    // during a start are ignored.
    PillButton(
        if (s.phase == PartyPhase.STARTING) "Starting..." else "Start a watch party",
        primary = true,
        onClick = { if (!s.busy) c.startWatchParty() },
    )

    SectionLabel("Join with a code")
    OutlinedTextField(
        value = joinCode,
        onValueChange = { joinCode = it.take(80) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Party code") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters,
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Go,
        ),
        keyboardActions = KeyboardActions(onGo = {
            if (!s.busy) { keyboard?.hide(); party.join(joinCode) }
        }),
        colors = fieldColors(),
    )
    Spacer(Modifier.height(8.dp))
    PillButton(
        if (s.phase == PartyPhase.JOINING) "Joining..." else "Join",
        onClick = { if (!s.busy) { keyboard?.hide(); party.join(joinCode) } },
    )

    Spacer(Modifier.height(6.dp))
    // The error is shown in vermilion and the notice in muted text, each only when it is non-null.
    s.error?.let {
        Text(it, color = vermilion, style = MaterialTheme.typography.bodyMedium)
    }
    s.notice?.let { Muted(it) }
}

/** Opens the system share sheet with the watch-party invite. */
private fun shareParty(context: Context, link: String, title: String) {
    // runCatching swallows any exception from building or starting the chooser, such as no
    // activity being able to handle it, so a failed share leaves the screen unchanged.
    runCatching {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Watch $title with me on Lorverix: $link")
        context.startActivity(Intent.createChooser(send, "Share watch party"))
    }
}
