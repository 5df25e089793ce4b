/*
 * Whether streams are shown as a list or one is picked automatically.
 */
package com.lorverix.app.data.settings

enum class StreamSelectionMode { ShowList, AutoSelect }
