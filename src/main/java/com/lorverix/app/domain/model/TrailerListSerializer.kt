package com.lorverix.app.domain.model

object TrailerListSerializer : TolerantListSerializer<Trailer>(Trailer.serializer())
