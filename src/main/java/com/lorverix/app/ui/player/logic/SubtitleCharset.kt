package com.lorverix.app.ui.player.logic

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * 字幕字节级编码探测 + 转码为 UTF-8（纯 JVM）。
 *
 * 策略（按优先级）：
 *  1. BOM 优先判定（UTF-8 BOM / UTF-16LE / UTF-16BE），无 BOM 时再做 UTF-16 启发式。
 *  2. 严格 UTF-8 解码通过 → 直接 UTF-8。
 *  3. 按语境（语言 hint + 高字节分布）选候选集（zh: GBK/Big5，ja: SJIS，ko: EUC-KR，西欧: cp1252），
 *     **带合法性度量打分选优** —— 不只是“严格解通过即返回”，把“解码出真词/合理文本”也算进去。
 *
 * 直接逐字节转码：[toUtf8]。
 *
 * [decode] 返回 [Result]（编码、文本与是否命中 BOM）。
 */
object SubtitleCharset {

    data class Result(
        /** 选中的最终编码（BOM 命中时为 utf-8/utf-16）；无法判定时为 CP1252。 */
        val charset: Charset,
        /** 按 [charset] 解码后的字符串（**已去掉 BOM 字符**）。 */
        val text: String,
        /** 是否命中 BOM（命中即直接信任，不再打分）。 */
        val hadBom: Boolean,
    )

    private val UTF8 = Charsets.UTF_8
    private val UTF16LE = Charsets.UTF_16LE
    private val UTF16BE = Charsets.UTF_16BE
    private val GBK = Charset.forName("GBK")
    private val BIG5 = Charset.forName("Big5")
    private val SJIS = Charset.forName("Shift_JIS")
    private val EUCKR = Charset.forName("EUC-KR")
    private val CP1252 = Charset.forName("windows-1252")

    /** 简体常用字。 */
    private const val SIMPLIFIED = (
        "的一是不了人我在有他这中大来上国个到说们为子和你地出道也时年得就那要下以生会自着去之过" +
        "家学对可她里后小么心多天而能好都然没日于起还发成事只作当想看文无开手十用主行方又如前所" +
        "本见经头面公同三已老从动两长知民样现分将外但身些与高意进把法此实回二理美点月明其种声全" +
        "工已话儿者向情部正名定女问力机给等几很业最间新什打便位因重被走电四第门相次东政海口使教" +
        "西再平真听世气信北少关并内加化由却代军产入先山无总才应力体常明张"
    )
    /** 繁体常用字（与 [SIMPLIFIED] 逐字对应）。 */
    private const val TRADITIONAL = (
        "的一是不了人我在有他這中大來上國個到說們為子和你地出道也時年得就那要下以生會自著去之過" +
        "家學對可她裡後小麼心多天而能好都然沒日於起還發成事只作當想看文無開手十用主行方又如前所" +
        "本見經頭面公同三已老從動兩長知民樣現分將外但身些與高意進把法此實回二理美點月明其種聲全" +
        "工話兒者向情部正名定女問力機給等幾很業最間新什打便位因重被走電四第門相次東政海口使教" +
        "西再平真聽世氣信北少關並內加化由卻代軍產入先山無總才應體常張"
    )
    /** 仅见于简体的常用字。 */
    private val simplifiedSet: Set<Char> = SIMPLIFIED.toSet() - TRADITIONAL.toSet()
    /** 仅见于繁体的常用字。 */
    private val traditionalSet: Set<Char> = TRADITIONAL.toSet() - SIMPLIFIED.toSet()
    /** 简繁共用的常用字——对简繁都加分，避免偏袒任何一边。 */
    private val sharedHan: Set<Char> = SIMPLIFIED.toSet() intersect TRADITIONAL.toSet()

    /** 严格解码（任何非法序列抛错 ⇒ null）。 */
    private fun strictDecode(bytes: ByteArray, cs: Charset): String? = try {
        cs.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
    } catch (_: CharacterCodingException) {
        null
    }

    /** 把字节转码为 UTF-8 字节。 */
    fun toUtf8(bytes: ByteArray, languageHint: String? = null): ByteArray =
        decode(bytes, languageHint).text.toByteArray(UTF8)

    fun decode(bytes: ByteArray, languageHint: String? = null): Result {
        // Empty input returns UTF-8 with no BOM before any byte is read.
        if (bytes.isEmpty()) return Result(UTF8, "", false)

        // 1) BOM 优先
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            val s = String(bytes, 3, bytes.size - 3, UTF8)
            return Result(UTF8, s, true)
        }
        if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) {
            return Result(UTF16LE, String(bytes, 2, bytes.size - 2, UTF16LE), true)
        }
        if (bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()) {
            return Result(UTF16BE, String(bytes, 2, bytes.size - 2, UTF16BE), true)
        }

        // 1b) UTF-16 启发式（无 BOM 时）
        guessUtf16(bytes)?.let { cs -> return Result(cs, String(bytes, cs), false) }

        // 2) 严格 UTF-8 通过 ⇒ 直接 UTF-8
        strictDecode(bytes, UTF8)?.let { return Result(UTF8, it, false) }

        // 3) 语境 hint → 候选集
        val lang = languageHint?.lowercase()?.take(3).orEmpty()
        // Kotlin bytes are signed, so a value below 0 is a byte of 0x80 or more; 30 such bytes out
        // of 200 gives 0.15.
        val highRatio = bytes.count { it < 0 }.toDouble() / bytes.size // 非 ASCII 字节占比

        val candidates = candidatesFor(
            when {
                lang.isNotEmpty() -> lang
                highRatio < 0.15 -> "en" // 几乎纯 ASCII 但 UTF-8 严格失败 ⇒ 按西欧处理
                else -> "" // CJK 高字节分布才走多字节候选
            }
        )

        // These starting values are only returned once some candidate decodes, because bestScore
        // then stops being negative infinity.
        var best = candidates.first()
        var bestText = ""
        var bestScore = Double.NEGATIVE_INFINITY
        candidates.forEachIndexed { idx, cs ->
            val s = strictDecode(bytes, cs)
            if (s != null) {
                // 得分 = 度量 + 首选候选的小幅偏置；度量明显更高的其他候选仍可胜出。
                val score = plausibility(s) + if (idx == 0) 0.02 else 0.0
                if (score > bestScore) {
                    bestScore = score
                    bestText = s
                    best = cs
                }
            }
        }
        // This is reached only when every candidate, CP1252 included, fails the strict decode; the
        // String constructor replaces bad input instead of throwing.
        if (bestScore == Double.NEGATIVE_INFINITY) {
            // 4) 兜底：cp1252 单字节映射
            return Result(CP1252, String(bytes, CP1252), false)
        }
        return Result(best, bestText, false)
    }

    /** 候选集（按语境）。顺序是同分时的优先级。 */
    internal fun candidatesFor(hint: String): List<Charset> = when {
        hint.startsWith("zh") || hint == "chi" || hint == "zho" || hint == "cmn" || hint == "yue" ->
            listOf(GBK, BIG5, SJIS, EUCKR, CP1252)
        hint == "ja" || hint == "jpn" -> listOf(SJIS, GBK, BIG5, EUCKR, CP1252)
        hint == "ko" || hint == "kor" -> listOf(EUCKR, GBK, SJIS, BIG5, CP1252)
        // Any other non-empty hint, including the "en" set above, tries CP1252 first.
        hint.isNotEmpty() -> listOf(CP1252, GBK, BIG5, SJIS, EUCKR)
        else -> listOf(GBK, BIG5, SJIS, EUCKR, CP1252) // 无 hint ⇒ 当中文优先尝试
    }

    /** UTF-16 启发式：前 ~200 字符 0x00 字节分布规律 ⇒ UTF-16LE/BE。无则 null。 */
    private fun guessUtf16(b: ByteArray): Charset? {
        // Masking with 1.inv() rounds the length down to even so b[i + 1] stays in bounds; a
        // 401-byte input scans 400 bytes and a 7-byte input becomes 6 and returns null.
        val n = minOf(b.size, 400) and 1.inv()
        if (n < 8) return null
        var zeroEven = 0; var zeroOdd = 0
        var i = 0
        while (i < n) {
            if (b[i] == 0.toByte()) zeroEven++
            if (b[i + 1] == 0.toByte()) zeroOdd++
            i += 2
        }
        val total = n / 2
        // For 400 scanned bytes there are 200 pairs, so the threshold is 60: more than 60 zero
        // bytes on one side with none on the other side.
        val threshold = total * 0.3 // 超过 30% 的偶/奇位是 0，另一侧全不为 0 ⇒ 视为 UTF-16
        return when {
            zeroOdd > threshold && zeroEven == 0 -> UTF16LE
            zeroEven > threshold && zeroOdd == 0 -> UTF16BE
            else -> null
        }
    }

    /**
     * 合法性度量：(合理字符 - 乱码惩罚) / 总数，越高越像真文本。
     * 关键偏向：
     *  - CJK（简 / 繁 / 平 / 片 / 韩）+ 全角标点 ++，C0/C1 控制 / U+FFFD / PUA 重罚。
     */
    internal fun plausibility(text: String): Double {
        if (text.isEmpty()) return 0.0
        var good = 0.0
        var bad = 0.0
        var total = 0
        for (c in text) {
            // Text made only of tabs and line breaks leaves total at 0, so it scores 0.0.
            if (c == '\t' || c == '\n' || c == '\r') continue // 显式跳过：不计入总数
            total++
            when {
                c == '\uFFFD' -> bad += 3.0
                // This must come before the ASCII branch, because control characters below a space
                // are also below 0x80.
                c < ' ' || (c in '\u007f'..'\u009f') -> bad += 3.0
                // ASCII 可打印
                c < '\u0080' -> good += 1.0
                // 简体/繁体特有常用字
                c in simplifiedSet || c in traditionalSet -> good += 3.0
                // 简繁共用常用字 / 假名 / 谚文 / 其他汉字
                c in sharedHan -> good += 2.0
                // Shared and script-specific Han characters are matched above, so they never fall
                // to the low generic CJK weight.
                c.code in 0x3040..0x30FF -> good += 2.5  // 平假名 + 片假名
                c.code in 0xAC00..0xD7A3 -> good += 1.5  // 韩文
                c.code in 0x4E00..0x9FFF -> good += 0.6  // CJK 通用占位（偏低）
                c.code in 0xFF00..0xFFEF || c.code in 0x3000..0x303F -> good += 1.0  // 全角标点 / 句读
                // U+00A0..U+024F：拉丁-1 增补 / 拉丁扩展
                c.code in 0xA0..0x24F -> good += 0.7
                c.code in 0x2010..0x203A -> good += 0.9  // 通用标点（破折号 / 引号 / 省略号）
                c.code in 0xE000..0xF8FF -> bad += 3.0   // PUA = 误解
                else -> bad += 1.2
            }
        }
        if (total == 0) return 0.0
        return (good - bad) / total
    }
}
