// Stands in for the update server (data/update/Updater, UpdateController): GET /downloads/latest.json from
// stubs/data/update.json, naming an APK this server builds and serves at /downloads/<file>.apk; the manifest's
// sizeBytes and sha256 are computed from the bytes served. [fault] makes it publish a wrong hash or size.
package com.lorverix.stubs

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class UpdateServer : StandIn() {
    enum class Fault { None, WrongHash, WrongSize }

    private val data = StubData.json("update.json")
    var versionCode: Long = (data["versionCode"] as JsonPrimitive).long
    var fault = Fault.None

    fun reset() {
        versionCode = (data["versionCode"] as JsonPrimitive).long
        fault = Fault.None
    }

    /** An APK is a zip; this one holds a manifest and the release notes. */
    val apk: ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("META-INF/MANIFEST.MF"))
            zip.write("Manifest-Version: 1.0\nCreated-By: Lorverix stand-in\n".toByteArray())
            zip.putNextEntry(ZipEntry("assets/notes.txt"))
            zip.write(data.s("notes").orEmpty().toByteArray())
        }
    }.toByteArray()

    private val apkPath = "/downloads/lorverix-${data.s("versionName")}.apk"

    override fun handle(call: Call): Reply? = when ("/" + call.raw.joinToString("/")) {
        "/downloads/latest.json" -> {
            val sha = MessageDigest.getInstance("SHA-256").digest(if (fault == Fault.WrongHash) apk.reversedArray() else apk)
            json(buildJsonObject {
                data.forEach { (k, v) -> put(k, v) }
                put("versionCode", versionCode)
                put("apkUrl", url + apkPath)
                put("sizeBytes", apk.size + if (fault == Fault.WrongSize) 1 else 0)
                put("sha256", sha.joinToString("") { "%02x".format(it) })
            })
        }
        apkPath -> Reply(200, apk, "application/vnd.android.package-archive")
        else -> null
    }
}
