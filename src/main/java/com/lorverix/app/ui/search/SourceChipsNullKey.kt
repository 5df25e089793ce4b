/*
 * Key lambda that returns null for every item it receives.
 */
package com.lorverix.app.ui.search

private val SourceChipsNullKey: (Any?) -> Any? = { null }
