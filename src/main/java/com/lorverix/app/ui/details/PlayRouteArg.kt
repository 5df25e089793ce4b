package com.lorverix.app.ui.details

/**
 * Once consumed, the route's play argument is ignored even though it is still present.
 */
internal object PlayRouteArg {
    /** Key marking the route's play argument as consumed. */
    const val KEY = "playConsumed"

    /** The route argument, or null once it has already been consumed. */
    fun effective(arg: String?, alreadyConsumed: Boolean): String? =
        if (alreadyConsumed) null else arg
}
