/*
 * Holds account form fields, a busy flag and optional error text.
 */
package com.lorverix.app.ui.settings

data class AccountFormUi(
    val username: String = "",
    val password: String = "",
    val busy: Boolean = false,
    val error: String? = null,
)
