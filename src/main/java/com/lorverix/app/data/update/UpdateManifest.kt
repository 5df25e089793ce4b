/*
 * Turns update.json text into a validated UpdateManifest. parse returns null, rather than
 * throwing, on malformed JSON or on a required field that is missing or invalid.
 */
package com.lorverix.app.data.update

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * 更新清单（update.json）。
 *
 * 示例：
 * ```json
 * {
 *   "versionName": "1.0.1",
 *   "versionCode": 2,
 *   "apkUrl": "…",
 *   "sha256": "abc123…",
 *   "sizeBytes": 15728640,
 *   "releasedAt": "…",
 *   "notes": "修复若干问题"
 * }
 * ```
 */
data class UpdateManifest(
    val versionName: String,
    val versionCode: Long,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val releasedAt: String,
    val notes: String,
) {
    companion object {
        /**
         * Unknown keys are ignored, so extra fields in the manifest do not make parsing fail.
         */
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }
        /**
         * The digest must be exactly 64 lowercase hex characters; the value is lowercased before
         * matching, so uppercase digests still pass.
         */
        private val SHA256 = Regex("^[0-9a-f]{64}$")

        /** 解析 + 校验。JSON 无效、字段缺失或不合法（如缺省 apkUrl）→ null。 */
        fun parse(text: String): UpdateManifest? {
            val root = try { json.parseToJsonElement(text).jsonObject } catch (_: Exception) { return null }
            // Both helpers yield null for a missing key or a non-primitive value; l also yields
            // null when the content is not an integer.
            fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
            fun JsonObject.l(k: String) = (this[k] as? JsonPrimitive)?.longOrNull
            val vc = root.l("versionCode") ?: return null
            val vn = root.s("versionName")?.trim().orEmpty()
            val url = root.s("apkUrl")?.trim().orEmpty()
            val sha = root.s("sha256")?.trim()?.lowercase().orEmpty()
            // versionCode must be positive, and versionName and apkUrl must be non-empty after
            // trimming.
            if (vc <= 0L || vn.isEmpty() || url.isEmpty() || !SHA256.matches(sha)) return null
            // Optional fields fall back to defaults: a missing sizeBytes becomes 0, and releasedAt
            // and notes become empty strings.
            return UpdateManifest(
                vn, vc, url, sha,
                root.l("sizeBytes") ?: 0L,
                root.s("releasedAt").orEmpty(),
                root.s("notes").orEmpty(),
            )
        }
    }
}
