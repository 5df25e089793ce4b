/*
 * Add-source form state: input text, busy flag, optional error and InstallPreview, and
 * confirmRisky.
 */
package com.lorverix.app.ui.settings

import com.lorverix.app.data.repo.InstallPreview

data class AddSourceUi(
    val input: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val preview: InstallPreview? = null,
    val confirmRisky: Boolean = false,
)
