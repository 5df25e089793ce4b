/*
 * Renders a source's test section inside a lazy list: an explanation, a button that calls
 * vm.runTest, one line per test step, a summary and a privacy note. It reads testing and testSteps
 * as State values, so the item recomposes as they change. While testing is true, the button label
 * is Testing and its fourth argument is false. The step lines and the summary appear only while
 * testSteps holds a list.
 */
package com.lorverix.app.ui.sources

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorverix.app.data.repo.SourceTestText
import com.lorverix.app.data.repo.TestStep
import com.lorverix.app.domain.model.Source
import com.lorverix.app.ui.common.InkButton
import com.lorverix.app.ui.theme.Paper as paper
import com.lorverix.app.ui.theme.PaperMuted as paperMuted
import com.lorverix.app.ui.theme.Vermilion as vermilion

@Composable
internal fun LazyItemScope.SourceTestItem(
    vm: SourceDetailViewModel,
    source: Source,
    testing: State<Boolean>,
    testSteps: State<List<TestStep>?>,
) {
    Column(
        modifier = Modifier.padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            "Asks the source for each thing it says it offers and shows what worked.",
            style = MaterialTheme.typography.bodyMedium,
            color = paperMuted,
        )
        // The fourth argument is the negation of testing, so it is true only when no test is
        // running.
        InkButton(
            if (testing.value) "Testing" else "Run test",
            { vm.runTest(source) },
            Modifier,
            !testing.value,
            false,
        )
        // Results appear only once a test has been run.
        testSteps.value?.let { steps ->
            for (step in steps) {
                // Each step becomes one line: its status word, resource and detail, separated by a
                // spaced middle dot. Only Fail lines are drawn in vermilion, and every other
                // status uses paper.
                Text(
                    buildString {
                        append(
                            when (step.status) {
                                // Any status other than Pass or Fail falls to the else branch and
                                // is shown as Skipped.
                                TestStep.Status.Pass -> "Pass"
                                TestStep.Status.Fail -> "Fail"
                                else -> "Skipped"
                            }
                        )
                        append("  ·  ")
                        append(step.resource)
                        append("  ·  ")
                        append(step.detail)
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (step.status == TestStep.Status.Fail) vermilion else paper,
                )
            }
            // The summary is built from the same list and drawn after all step lines, so an empty
            // list still shows a summary with no steps above it.
            Text(
                SourceTestText.summary(steps),
                style = MaterialTheme.typography.labelMedium,
                color = paperMuted,
            )
        }
        // This note sits outside the results block, so it shows whether or not a test has run.
        Text(
            "This source's operator can see your IP address and what you ask it for.",
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.labelMedium,
            color = paperMuted,
        )
    }
}
