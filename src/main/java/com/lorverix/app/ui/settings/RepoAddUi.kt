/*
 * Repo-add form state: input text, busy flag and optional error.
 */
package com.lorverix.app.ui.settings

data class RepoAddUi(
    val input: String = "",
    val busy: Boolean = false,
    val error: String? = null,
)
