/*
 * Key lambda that returns null for every item it receives.
 */
package com.lorverix.app.ui.search

private val TrailingChipsNullKey: (Any?) -> Any? = { null }
