/*
 * Builds the Account section: a collapsible header whose summary comes from the username, with
 * YouScreenSection as its body.
 */
package com.lorverix.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lorverix.app.data.sync.AccountState

// Account: the sync identity.
class AccountSection(
    private val sections: ExpandedSections,
    private val account: State<AccountState>,
    private val vm: YouViewModel,
    private val form: State<AccountFormUi>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val summary = YouLogic.accountSummary(account.value.username)
        SettingsSection("Account", summary, sections.isOpen("account"), { sections.toggle("account") }) {
            // Lambdas pass account and form state, so each invocation reads current values.
            YouScreenSection({ account.value }, vm, { form.value })
        }
    }

}
