/*
 * Row length choices, each with a fixed item count of 12, 24 or 40.
 */
package com.lorverix.app.data.settings

enum class RowItemCount(val count: Int) { Short(12), Normal(24), Long(40) }
