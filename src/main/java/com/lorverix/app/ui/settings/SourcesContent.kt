/*
 * Shows the form for adding a source by its link and, after it, one row for each installed source.
 * The form reads everything from AddSourceUi and reports every change to YouViewModel. Typing
 * calls setAddInput, and Go or Preview calls previewSource. While a preview is held, PreviewCard
 * asks for confirmation and then calls install, or cancelPreview. Each SourceRow sends its switch,
 * order, refresh and configure actions straight to the view model or the navigator. Remove is only
 * handed to onRemove.
 */
package com.lorverix.app.ui.settings

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lorverix.app.data.repo.InstallPreview
import com.lorverix.app.data.repo.InstallWarning
import com.lorverix.app.domain.model.Source
import com.lorverix.app.domain.model.displayName
import com.lorverix.app.domain.model.noBrowsableCatalogsNotice
import com.lorverix.app.domain.model.usableCatalogs
import com.lorverix.app.ui.common.Badge
import com.lorverix.app.ui.common.GlyphKind
import com.lorverix.app.ui.common.IconCircleButton
import com.lorverix.app.ui.common.InkButton
import com.lorverix.app.ui.common.InkTextButton
import com.lorverix.app.ui.nav.Navigator
import com.lorverix.app.ui.sources.openConfigure
import com.lorverix.app.ui.theme.Gold
import com.lorverix.app.ui.theme.GoldHairline
import com.lorverix.app.ui.theme.InkSurface
import com.lorverix.app.ui.theme.Paper
import com.lorverix.app.ui.theme.PaperMuted
import com.lorverix.app.ui.theme.Vermilion

/**
 * SOURCES — add one by its link (preview first, with its warnings, then confirm) and manage the
 * installed ones: on/off, order, refresh, detail, remove.
 */
@Composable
fun SourcesContent(
    sources: List<Source>,
    add: AddSourceUi,
    vm: YouViewModel,
    navigator: Navigator,
    context: Context,
    onRemove: (Source) -> Unit,
) {
    // Only the add form is inside this Column. The source rows below are emitted after it as
    // siblings in the caller's layout, so their spacing comes from SourceRow's own padding and not
    // from this spacedBy.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "A source is an addon server you add by its link. Lorverix hosts nothing itself.",
            color = PaperMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The field is locked while busy, so the link can't change under a running preview or
        // install. The keyboard's Go key starts the same previewSource as the button below.
        OutlinedTextField(
            value = add.input,
            onValueChange = vm::setAddInput,
            label = { Text("Source link") },
            placeholder = { Text("https://…/manifest.json") },
            singleLine = true,
            enabled = !add.busy,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { vm.previewSource() }),
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors(),
        )
        // Only the link's preview is offered here; installing is a second, deliberate step.
        if (add.preview == null) {
            // The button is enabled only when nothing is running and the link has text. A link of
            // only spaces counts as blank and leaves it disabled.
            InkButton(
                if (add.busy) "Checking…" else "Preview",
                onClick = vm::previewSource,
                enabled = !add.busy && add.input.isNotBlank(),
            )
        }
        // The error text appears only while add.error is non-null.
        add.error?.let { Text(it, color = Vermilion, style = MaterialTheme.typography.bodyMedium) }
        // The card takes the place of the Preview button for as long as add.preview is non-null.
        add.preview?.let { PreviewCard(it, add, vm) }
    }

    // The first row can't move up and the last can't move down. With three sources, index 0 has Up
    // disabled and index 2 has Down disabled. A single source has both disabled. Each lambda
    // captures its own source.
    sources.forEachIndexed { index, source ->
        SourceRow(
            source,
            canMoveUp = index > 0,
            canMoveDown = index < sources.lastIndex,
            vm = vm,
            onOpen = { navigator.openSource(source.id) },
            onConfigure = { openConfigure(context, source) },
            onRemove = { onRemove(source) },
        )
    }
}

/** What installing this link would add, its warnings, and the confirm / cancel actions. */
@Composable
private fun PreviewCard(preview: InstallPreview, add: AddSourceUi, vm: YouViewModel) {
    // One shape is used for clip, background and border, so all three follow the same 10dp
    // corners.
    val shape = RoundedCornerShape(10.dp)
    // Clipping comes before the background, and the padding comes last, so the content sits inside
    // the hairline border.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(InkSurface, shape)
            .border(BorderStroke(0.5.dp, GoldHairline), shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        val m = preview.manifest
        // When the manifest has no name, the host is used as the title.
        Text(m.name.ifBlank { preview.host }, color = Paper, style = MaterialTheme.typography.titleMedium)
        // The version is added only when it is non-blank. Host "a.test" with version "1.2" gives
        // "a.test  ·  v1.2". With a blank version, takeIf yields null, orEmpty adds "", and the
        // line reads "a.test".
        Text(
            preview.host + m.version.takeIf { it.isNotBlank() }?.let { "  ·  v$it" }.orEmpty(),
            color = PaperMuted,
            style = MaterialTheme.typography.labelMedium,
        )
        if (m.description.isNotBlank()) {
            // Long descriptions are cut at four lines.
            Text(m.description, color = PaperMuted, style = MaterialTheme.typography.bodyMedium, maxLines = 4)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Badges are made from distinct names, so two resources with the same name show one
            // badge.
            m.resources.map { it.name }.distinct().forEach { Badge(it) }
        }
        val catalogs = m.usableCatalogs
        // Catalogs are joined by their display names. When there are none, the text reads "No
        // catalogs".
        Text(
            if (catalogs.isEmpty()) "No catalogs" else catalogs.joinToString(", ") { it.displayName },
            color = PaperMuted,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 3,
        )
        // This notice appears only when noBrowsableCatalogsNotice returns text.
        m.noBrowsableCatalogsNotice?.let { Text(it, color = PaperMuted, style = MaterialTheme.typography.bodyMedium) }
        // Each warning gets its own Gold line, in the order the preview lists them.
        preview.warnings.forEach { w ->
            Text(warningText(w), color = Gold, style = MaterialTheme.typography.bodyMedium)
        }
        // Plain http and adult sources are installed only with this extra confirmation.
        if (preview.requiresExtraConfirmation) {
            // The toggle sets add.confirmRisky, and the Add button below stays disabled until it
            // is on.
            ToggleRow("Add it anyway", "I understand the warnings above.", add.confirmRisky, vm::setRiskyConfirmed)
        }
        Row(
            Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A duplicate replaces the installed copy, keeping its place and on/off state.
            InkButton(
                when {
                    // The busy case is checked first, so a running replace shows "Adding…" and not
                    // "Replace".
                    add.busy -> "Adding…"
                    preview.isDuplicate -> "Replace"
                    else -> "Add source"
                },
                onClick = { vm.install(replace = preview.isDuplicate) },
                enabled = !add.busy && (!preview.requiresExtraConfirmation || add.confirmRisky),
            )
            // Cancel only calls cancelPreview.
            InkTextButton("Cancel", vm::cancelPreview, color = PaperMuted)
        }
    }
}

/**
 * With no else branch, this when expression has to cover every InstallWarning case. A new case
 * won't compile until it gets its text here.
 */
private fun warningText(w: InstallWarning): String = when (w) {
    InstallWarning.InsecureHttp -> "Plain http: others on the network can see and change what it sends."
    InstallWarning.Adult -> "This source says it offers adult content."
    InstallWarning.ConfigurationRequired -> "It needs configuring on its own page before it works."
    is InstallWarning.DuplicateUrl -> "Already added as ${w.existing.displayName}."
    is InstallWarning.DuplicateManifestId -> "Already added as ${w.existing.displayName}, from another link."
    is InstallWarning.TooManySources -> "You have ${w.count} sources already; more make Today slower."
}

/** One installed source: name and state (tap opens its detail), on/off switch, order and actions. */
@Composable
private fun SourceRow(
    source: Source,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    vm: YouViewModel,
    onOpen: () -> Unit,
    onConfigure: () -> Unit,
    onRemove: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    // The outer padding comes before the clip, which leaves a gap between rows outside the card.
    // The inner padding has no end value, so the trailing buttons reach the card's edge.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 3.dp)
            .clip(shape)
            .background(InkSurface, shape)
            .border(BorderStroke(0.5.dp, GoldHairline), shape)
            .padding(start = 12.dp, top = 6.dp, bottom = 2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name column all the width the switch and arrows leave. The
            // padding comes after clickable, so it falls inside the tappable area.
            Column(Modifier.weight(1f).clickable(onClickLabel = "Open", onClick = onOpen).padding(vertical = 4.dp)) {
                // The name is dimmed while the source is off.
                Text(
                    source.displayName,
                    color = if (source.enabled) Paper else PaperMuted,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                )
                // The first case that matches wins. A disabled source with an error shows "Off".
                // An enabled one with an error shows the problem even if it also needs
                // configuring. Only a source with none of these shows its host.
                val state = when {
                    !source.enabled -> "Off"
                    source.lastError != null -> "Problem: ${source.lastError}"
                    source.needsConfiguration -> "Needs configuring"
                    else -> source.host + if (source.isHttp) "  ·  plain http" else ""
                }
                // Vermilion is used under the same condition that picks the "Problem" text above,
                // so only an error line turns red.
                Text(
                    state,
                    color = if (source.enabled && source.lastError != null) Vermilion else PaperMuted,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 2,
                )
            }
            // Each switch names its source in its content description, because the list holds
            // several switches.
            Switch(
                checked = source.enabled,
                onCheckedChange = { vm.setSourceEnabled(source, it) },
                modifier = Modifier.semantics { contentDescription = "Enable ${source.displayName}" },
            )
            // A step of -1 moves the source up and +1 moves it down. The end rows disable their
            // arrow through canMoveUp and canMoveDown.
            IconCircleButton(GlyphKind.ChevronUp, "Move ${source.displayName} up", "Up",
                { vm.moveSource(source, -1) }, tint = PaperMuted, size = 44.dp, enabled = canMoveUp)
            IconCircleButton(GlyphKind.ChevronDown, "Move ${source.displayName} down", "Down",
                { vm.moveSource(source, 1) }, tint = PaperMuted, size = 44.dp, enabled = canMoveDown)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Refresh is offered even for a source that is off.
            InkTextButton("Refresh", { vm.refreshSource(source) })
            // Configure follows the same needsConfiguration flag that sets the "Needs configuring"
            // state text.
            if (source.needsConfiguration) InkTextButton("Configure", onConfigure)
            // Removal is only handed to onRemove. This row doesn't call the view model for it.
            InkTextButton("Remove", onRemove, color = Vermilion)
        }
    }
}
