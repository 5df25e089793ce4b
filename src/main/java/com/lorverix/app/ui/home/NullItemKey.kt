/*
 * A function object that returns null for any argument, through a delegated lambda.
 */
package com.lorverix.app.ui.home

@Suppress("FunctionNaming")
object NullItemKey : (Any?) -> Void? by { null }
