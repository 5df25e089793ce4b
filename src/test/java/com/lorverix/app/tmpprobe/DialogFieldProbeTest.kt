package com.lorverix.app.tmpprobe

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.activity.compose.setContent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorverix.app.MainActivity
import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DialogFieldProbeTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun plainField() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val sc = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        sc.onActivity { it.setContent {
            var t by remember { mutableStateOf("") }
            AlertDialog(onDismissRequest = {}, confirmButton = { TextButton({}) { Text("OK") } },
                text = { Column { Text("x"); OutlinedTextField(t, { t = it }, singleLine = true) } })
        } }
        rule.waitForIdle()
        println("PROBE plain idle: " + rule.onAllNodes(hasText("OK")).fetchSemanticsNodes().size)
        rule.onNode(androidx.compose.ui.test.hasSetTextAction()).performClick()
        println("PROBE plain focused idle: " + rule.onAllNodes(hasText("OK")).fetchSemanticsNodes().size)
    }
    @Test fun inLazyItem() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val sc = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        sc.onActivity { it.setContent {
            var t by remember { mutableStateOf("") }
            androidx.compose.foundation.lazy.LazyColumn { item { AlertDialog(onDismissRequest = {}, confirmButton = { TextButton({}) { Text("OK") } },
                text = { Column { Text("x"); OutlinedTextField(t, { t = it }, singleLine = true) } }) } }
        } }
        rule.waitForIdle()
        println("PROBE lazy idle: " + rule.onAllNodes(hasText("OK")).fetchSemanticsNodes().size)
        rule.onNode(androidx.compose.ui.test.hasSetTextAction()).performClick()
        println("PROBE lazy focused idle: " + rule.onAllNodes(hasText("OK")).fetchSemanticsNodes().size)
    }
    @Test fun themed() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val sc = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        sc.onActivity { it.setContent { com.lorverix.app.ui.theme.LorverixTheme {
            var t by remember { mutableStateOf("") }
            androidx.compose.foundation.lazy.LazyColumn { item { AlertDialog(onDismissRequest = {}, confirmButton = { TextButton({}) { Text("OK") } },
                text = { Column { Text("x"); OutlinedTextField(t, { t = it }, singleLine = true) } }) } } }
        } }
        rule.waitForIdle()
        println("PROBE themed idle: " + rule.onAllNodes(hasText("OK")).fetchSemanticsNodes().size)
        rule.onNode(androidx.compose.ui.test.hasSetTextAction()).performClick()
        println("PROBE themed focused idle: " + rule.onAllNodes(hasText("OK")).fetchSemanticsNodes().size)
    }
    @Test fun withApp() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val sc = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        sc.onActivity { it.setContent { androidx.compose.runtime.CompositionLocalProvider(com.lorverix.app.ui.common.LocalContainer provides (app as com.lorverix.app.LorverixApplication).container) { com.lorverix.app.ui.nav.LorverixApp()

            var t by remember { mutableStateOf("") }
            androidx.compose.foundation.lazy.LazyColumn { item { AlertDialog(onDismissRequest = {}, confirmButton = { TextButton({}) { Text("OK") } },
                text = { Column { Text("x"); OutlinedTextField(t, { t = it }, singleLine = true) } }) } } }
        } }
        rule.waitForIdle()
        println("PROBE withApp idle: " + rule.onAllNodes(hasText("OK")).fetchSemanticsNodes().size)
        rule.onNode(androidx.compose.ui.test.hasSetTextAction()).performClick()
        println("PROBE withApp focused idle: " + rule.onAllNodes(hasText("OK")).fetchSemanticsNodes().size)
    }
    @Test fun longList() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val sc = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        sc.onActivity { it.setContent { com.lorverix.app.ui.theme.LorverixTheme {
            var t by remember { mutableStateOf("") }
            androidx.compose.foundation.lazy.LazyColumn(state = androidx.compose.foundation.lazy.rememberLazyListState(30)) { items(30) { Text("row $it", androidx.compose.ui.Modifier.padding(40.dp)) }; item { Column(androidx.compose.ui.Modifier.padding(40.dp)) { Text("last"); AlertDialog(onDismissRequest = {}, confirmButton = { TextButton({}) { Text("OK") } },
                text = { Column { Text("x"); OutlinedTextField(t, { t = it }, singleLine = true) } }) } } } }
        } }
        rule.waitForIdle()
        println("PROBE longList idle: " + rule.onAllNodes(hasText("OK")).fetchSemanticsNodes().size)
        rule.onNode(androidx.compose.ui.test.hasSetTextAction()).performClick()
        println("PROBE longList focused idle: " + rule.onAllNodes(hasText("OK")).fetchSemanticsNodes().size)
    }
    @Test fun withColors() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val sc = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        sc.onActivity { it.setContent {
            var t by remember { mutableStateOf("") }
            AlertDialog(onDismissRequest = {}, confirmButton = { TextButton({}) { Text("OK") } },
                text = { Column { Text("x"); OutlinedTextField(t, { t = it }, singleLine = true, colors = com.lorverix.app.ui.settings.fieldColors(), modifier = androidx.compose.ui.Modifier.fillMaxWidth()) } })
        } }
        rule.waitForIdle()
        println("PROBE colors idle: " + rule.onAllNodes(hasText("OK")).fetchSemanticsNodes().size)
    }
}
