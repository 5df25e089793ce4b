/*
 * Groups key sets to add and remove on the local and remote sides.
 */
package com.lorverix.app.domain.sync

data class SetMerge<K>(
    val addLocal: Set<K>,
    val removeLocal: Set<K>,
    val addRemote: Set<K>,
    val removeRemote: Set<K>,
)
