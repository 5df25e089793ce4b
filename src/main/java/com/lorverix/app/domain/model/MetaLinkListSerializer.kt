/*
 * Serializes MetaLink lists by giving MetaLink.serializer() to TolerantListSerializer as its
 * element serializer.
 */
package com.lorverix.app.domain.model

object MetaLinkListSerializer : TolerantListSerializer<MetaLink>(MetaLink.serializer())
