/*
 * Turns a source test's steps into one summary line, leaving Skipped steps out of every count.
 */
package com.lorverix.app.data.repo

/** Summary text for the result of a source test. */
object SourceTestText {
    fun summary(steps: List<TestStep>): String {
        val applicable = steps.filter { it.status != TestStep.Status.Skipped }
        if (applicable.isEmpty()) {
            return "Nothing to check: this source declares no resources the app can test."
        }
        val passed = applicable.count { it.status == TestStep.Status.Pass }
        // For example, 3 passing, 1 failing and 2 Skipped steps give "3 of 4 checks passed."
        return if (passed == applicable.size) {
            "All $passed checks passed."
        } else {
            "$passed of ${applicable.size} checks passed."
        }
    }
}
