package com.lorverix.app.domain

/** A video codec signal parsed from a stream string. */
enum class VideoCodec(val label: String) { HEVC("HEVC"), H264("H.264"), AV1("AV1"), VP9("VP9"), XVID("XviD") }
