package com.lorverix.app.domain.model

object VideoListSerializer : TolerantListSerializer<Video>(Video.serializer())
