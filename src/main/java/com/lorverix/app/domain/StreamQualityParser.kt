package com.lorverix.app.domain

import com.lorverix.app.domain.model.Stream
import java.util.Locale

/**
 * Parses quality signals out of the messy real-world strings stream addons produce.
 *
 * A pure, Android-free function of plain text. The input is one combined string of a stream's
 * [name]/[title]/[description]/[filename] (use [parse] for the domain [Stream]), so callers join
 * the relevant fields before calling [parse]. Every rule matches case-insensitively, and word
 * tokens use explicit non-alphanumeric boundaries ([wordStart]/[wordEnd]).
 */
object StreamQualityParser {

    /** A run of text hugged by non-letter/non-digit characters — the boundary every word token uses. */
    private const val wordStart = "(?<![\\p{L}\\d])"
    /**
     * Lookarounds consume nothing, so a token can sit next to dots, dashes or brackets, as in
     * "Movie.1080p.x265-GRP".
     */
    private const val wordEnd = "(?![\\p{L}\\d])"
    private val ignoreCase = setOf(RegexOption.IGNORE_CASE)

    // ---- resolution ----------------------------------------------------------------------
    private val res2160 = Regex("$wordStart(?:2160p?|4k|uhd)$wordEnd|\\d{3,4}x2160", ignoreCase)
    private val res1440 = Regex("$wordStart(?:1440p|2k)$wordEnd|\\d{3,4}x1440", ignoreCase)
    private val res1080 = Regex("$wordStart(?:1080[pi]?|fhd)$wordEnd|\\d{3,4}x1080", ignoreCase)
    private val res720 = Regex("${wordStart}720[pi]?$wordEnd|\\d{3,4}x720", ignoreCase)
    /**
     * The bare "sd" token counts as SD. The "sd" inside "HDTV" does not, because a letter precedes
     * it.
     */
    private val resSd = Regex("$wordStart(?:480p|576p|360p|dvdrip|sdtv|sd)$wordEnd|\\d{3,4}x(?:480|576)", ignoreCase)

    // ---- HDR / Dolby Vision --------------------------------------------------------------
    private val dv = Regex("dolby[ .\\-]?vision|${wordStart}dovi$wordEnd|${wordStart}dv$wordEnd", ignoreCase)
    private val hdr10p = Regex("hdr10\\+|hdr10plus", ignoreCase)
    /**
     * A digit may follow "hdr", so "HDR10" and "HDR10+" also set hdr. A following letter, as in
     * "HDRip", does not.
     */
    private val hdrAny = Regex("${wordStart}hdr10$wordEnd|${wordStart}hdr(?![\\p{L}])|hdr10\\+", ignoreCase)

    // ---- codec ---------------------------------------------------------------------------
    private val hevc = Regex("$wordStart(?:x265|h[ .]?265|hevc)$wordEnd", ignoreCase)
    private val h264 = Regex("$wordStart(?:x264|h[ .]?264|avc)$wordEnd", ignoreCase)
    private val av1 = Regex("${wordStart}av1$wordEnd", ignoreCase)
    private val vp9 = Regex("${wordStart}vp9$wordEnd", ignoreCase)
    private val xvid = Regex("$wordStart(?:xvid|divx)$wordEnd", ignoreCase)

    // ---- audio ---------------------------------------------------------------------------
    // Every matching label is reported, in this order.
    private val audioPatterns: List<Pair<String, Regex>> = listOf(
        "Atmos" to Regex("atmos", ignoreCase),
        "TrueHD" to Regex("true[ .\\-]?hd", ignoreCase),
        "DTS-HD MA" to Regex("dts[ .\\-]?hd([ .\\-]?ma)?", ignoreCase),
        "DTS:X" to Regex("dts[ .:\\-]?x$wordEnd", ignoreCase),
        "DTS" to Regex("${wordStart}dts$wordEnd", ignoreCase),
        "DD+" to Regex("${wordStart}(?:e[ .\\-]?ac[ .\\-]?3|ddp|dd\\+)", ignoreCase),
        "DD" to Regex("${wordStart}(?:(?<!e[ .\\-])ac[ .\\-]?3|dd[ .]?[257]\\.[01])", ignoreCase),
        "AAC" to Regex("${wordStart}aac$wordEnd", ignoreCase),
        "FLAC" to Regex("${wordStart}flac$wordEnd", ignoreCase),
        "Opus" to Regex("${wordStart}opus$wordEnd", ignoreCase),
    )
    /**
     * The lookbehind rejects a digit or dot before the match, so "15.1" yields nothing, while
     * "DD5.1" yields "5.1". Only the first occurrence is reported.
     */
    private val channelsRx = Regex("(?<![\\d.])([257]\\.[01])(?![\\d])")

    // ---- source --------------------------------------------------------------------------
    private val sourcePatterns: List<Pair<String, Regex>> = listOf(
        "REMUX" to Regex("remux", ignoreCase),
        "BluRay" to Regex("blu[ .\\-]?ray|${wordStart}bdrip$wordEnd|${wordStart}brrip$wordEnd", ignoreCase),
        "WEB-DL" to Regex("web[ .\\-]?dl", ignoreCase),
        "WEBRip" to Regex("web[ .\\-]?rip", ignoreCase),
        "HDTV" to Regex("${wordStart}hdtv$wordEnd", ignoreCase),
        "CAM" to Regex("$wordStart(?:hd)?cam(?:rip)?$wordEnd|telesync|${wordStart}hdts$wordEnd", ignoreCase),
    )

    // ---- size / seeders / group ----------------------------------------------------------
    private val sizeRx = Regex("(\\d+(?:[.,]\\d+)?)\\s?(gib|gb|mib|mb)", ignoreCase)
    /**
     * Takes the first number after 👤, "seed", "seeds", "seeder" or "seeders" (":" or "="
     * optional). Digits too long for an Int become null.
     */
    private val seedsRx = Regex("(?:👤\\s*|seeds?[:=]?\\s*|seeders?[:=]?\\s*)(\\d+)", ignoreCase)
    /**
     * Anchored at the end, so it only works once the extension is stripped: "Movie.2160p-GRP.mkv"
     * gives "GRP". The group is read only from filename, never from text.
     */
    private val groupRx = Regex("-([A-Za-z0-9]{2,12})$")
    private val extRx = Regex("\\.(mkv|mp4|avi|m4v|ts|webm|mov)$", ignoreCase)

    /** Parse a domain [Stream] — concatenates its name/title/description plus filename/size hints. */
    fun parse(stream: Stream): QualityInfo =
        parse(
            text = listOfNotNull(stream.name, stream.title, stream.description).joinToString("\n"),
            filename = stream.behaviorHints.filename,
            videoSize = stream.behaviorHints.videoSize,
        )

    /**
     * Parse raw [text]. [filename]/[videoSize] come from the behaviorHints rather than the visible
     * text; an explicit [videoSize] wins over a size inferred from a "2.3 GB" token in [text].
     */
    fun parse(text: String, filename: String? = null, videoSize: Long? = null): QualityInfo {
        // A non-blank filename is appended, so its tokens feed every rule below.
        val full = if (filename.isNullOrBlank()) text else "$text\n$filename"

        // Resolution, codec and source take the first rule that matches. Audio keeps every match,
        // so "BluRay.REMUX" reports REMUX, and "DTS-HD.MA" yields both "DTS-HD MA" and "DTS". Size
        // example: "2,5 GB" becomes 2.5 × 1073741824 = 2684354560 bytes. Any non-null videoSize
        // wins, even 0.
        return QualityInfo(
            resolution = when {
                // Highest first, so text naming both 2160p and 1080p reports UHD_4K.
                res2160.containsMatchIn(full) -> Resolution.UHD_4K
                res1440.containsMatchIn(full) -> Resolution.QHD
                res1080.containsMatchIn(full) -> Resolution.FHD
                res720.containsMatchIn(full) -> Resolution.HD
                resSd.containsMatchIn(full) -> Resolution.SD
                else -> null
            },
            hdr = hdrAny.containsMatchIn(full),
            hdr10Plus = hdr10p.containsMatchIn(full),
            dolbyVision = dv.containsMatchIn(full),
            codec = when {
                // "x265 x264" reports HEVC because the order decides ties.
                hevc.containsMatchIn(full) -> VideoCodec.HEVC
                h264.containsMatchIn(full) -> VideoCodec.H264
                av1.containsMatchIn(full) -> VideoCodec.AV1
                vp9.containsMatchIn(full) -> VideoCodec.VP9
                xvid.containsMatchIn(full) -> VideoCodec.XVID
                else -> null
            },
            audio = audioPatterns.filter { it.second.containsMatchIn(full) }.map { it.first },
            channels = channelsRx.find(full)?.groupValues?.get(1),
            source = sourcePatterns.firstOrNull { it.second.containsMatchIn(full) }?.first,
            // GB/GiB count as 1024^3 bytes, MB/MiB as 1024^2.
            sizeBytes = videoSize ?: sizeRx.find(full)?.let { match ->
                match.groupValues[1].replace(',', '.').toDoubleOrNull()?.let { amount ->
                    val unit = match.groupValues[2].lowercase(Locale.ROOT)
                    (amount * if (unit.startsWith("g")) 1.073741824E9 else 1.048576E6).toLong()
                }
            },
            seeds = seedsRx.find(full)?.groupValues?.get(1)?.toIntOrNull(),
            releaseGroup = filename?.let { extRx.replace(it.trim(), "") }
                ?.let { groupRx.find(it)?.groupValues?.get(1) },
            languageFlags = flags(full),
        )
    }

    /**
     * Regional-indicator flag emojis (U+1F1E6..U+1F1FF) adjacent in [s] = one country flag.
     * Returns the flags' two-letter codes, deduped, in text order.
     */
    internal fun flags(s: String): List<String> {
        fun letter(offset: Int) = Character.codePointAt(s, offset) in REGIONAL
        val seen = LinkedHashSet<String>()
        var i = 0
        while (i < s.length) {
            val a = Character.codePointAt(s, i)
            // Regional indicators lie outside the BMP and take two chars each, so the index steps
            // by charCount.
            val next = i + Character.charCount(a)
            // A lone indicator with no partner is skipped.
            if (a in REGIONAL && next < s.length && letter(next)) {
                val b = Character.codePointAt(s, next)
                seen += buildString {
                    // Offsets 0..25 from U+1F1E6 map to A..Z, so U+1F1E9 followed by U+1F1EA gives
                    // "DE".
                    append('A' + (a - REGIONAL.first))
                    append('A' + (b - REGIONAL.first))
                }
                // Skipping past both symbols keeps pairs from overlapping, so four indicators give
                // two flags, not three.
                i = next + Character.charCount(b)
            } else i = next
        }
        return seen.toList()
    }

    /** Regional Indicator Symbol Letter A (🇦, U+1F1E6) through Z (🇿, U+1F1FF). */
    private val REGIONAL = 0x1F1E6..0x1F1FF

    /** Classify a [stream] into its playback path. Checked in order: url → infoHash → ytId → externalUrl → unsupported. */
    fun kindOf(stream: Stream): StreamKind {
        // Surrounding spaces are ignored.
        val url = stream.url.trim()
        return when {
            // An http(s) url wins even when infoHash, ytId or externalUrl is also set.
            url.startsWith("http://", ignoreCase = true) ||
                url.startsWith("https://", ignoreCase = true) -> StreamKind.Direct

            // A magnet link or an info hash means a torrent.
            url.startsWith("magnet:", ignoreCase = true) ||
                !stream.infoHash.isNullOrBlank() -> StreamKind.Torrent

            // Reached only without an http(s) or magnet url and without an infoHash.
            !stream.ytId.isNullOrBlank() -> StreamKind.YouTube

            !stream.externalUrl.isNullOrBlank() -> StreamKind.External

            else -> StreamKind.Unsupported
        }
    }
}
