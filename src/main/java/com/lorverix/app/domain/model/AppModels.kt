/*
 * Joins source id, type and catalog id with colons, e.g. "3:movie:top".
 */
package com.lorverix.app.domain.model

fun catalogKey(sourceId: Long, type: String, catalogId: String): String = "$sourceId:$type:$catalogId"
