/*
 * Serializes lists of Stream by passing Stream's generated serializer to TolerantListSerializer.
 */
package com.lorverix.app.domain.model

object StreamListSerializer : TolerantListSerializer<Stream>(Stream.serializer())
