package com.lorverix.app.data.repo

import com.lorverix.app.data.remote.AddonClient
import com.lorverix.app.data.remote.AddonFailure
import com.lorverix.app.domain.model.Source
import com.lorverix.app.domain.model.declares
import com.lorverix.app.domain.model.declaresAny
import com.lorverix.app.domain.model.needsInput
import com.lorverix.app.domain.model.usableCatalogs

/**
 * Canary test for a source: fetches one sample title from a catalog, then
 * exercises each declared resource with it, in order. Pure over [AddonClient].
 */
class SourceTester(private val client: AddonClient) {

    suspend fun run(source: Source): List<TestStep> {
        val manifest = source.manifest
        val base = source.baseUrl
        val steps = mutableListOf<TestStep>()

        var canaryType: String? = null
        var canaryId: String? = null

        /**
         * Runs [block], records a step for it and returns the value it produced
         * (null on failure). [check] returns a failure message for an
         * unusable answer, or null when the answer is fine.
         */
        suspend fun <T : Any> timed(
            resource: String,
            block: suspend () -> Result<T>,
            check: (T) -> String?,
        ): T? {
            val start = System.currentTimeMillis()
            val res = block()
            val ms = System.currentTimeMillis() - start
            val value = res.getOrNull()
            if (value != null) {
                val problem = check(value)
                steps +=
                    if (problem == null) {
                        TestStep(resource, TestStep.Status.Pass, "Answered in $ms ms", ms)
                    } else {
                        TestStep(resource, TestStep.Status.Fail, problem, ms)
                    }
                // The value is returned even when check rejected it, so callers must re-check
                // anything they rely on.
                return value
            }
            val error = res.exceptionOrNull()
            // The message prefers the AddonFailure's user text, then the exception message, then
            // "Failed".
            steps +=
                TestStep(
                    resource,
                    TestStep.Status.Fail,
                    (error as? AddonFailure)?.userMessage
                        ?: error?.message
                        ?: "Failed",
                    ms,
                )
            return value
        }

        // 1) Catalog — fetch a sample title from the first catalog that needs no input.
        if (manifest.declaresAny("catalog")) {
            val cat =
                manifest.usableCatalogs.firstOrNull { !it.needsInput }
            if (cat == null) {
                steps += TestStep(
                    "catalog",
                    TestStep.Status.Skipped,
                    "No catalog that works without input",
                    0L,
                )
            } else {
                val r =
                    timed("catalog", {
                        client.catalog(base, cat.type, cat.id, force = true)
                    }) { if (it.metas.isEmpty()) "Answered, but listed no titles" else null }
                // timed hands back an empty answer too, so only a catalog listing at least one
                // title supplies the sample.
                if (r?.metas?.isNotEmpty() == true) {
                    // A blank type on the first title falls back to the catalog's own type.
                    canaryType = r.metas.first().type.ifBlank { cat.type }
                    canaryId = r.metas.first().id
                }
            }
        }

        // 2) Meta / stream / subtitles — need a canary item.
        for (resource in listOf("meta", "stream", "subtitles")) {
            // An undeclared resource records no step at all, unlike the skipped ones.
            if (!manifest.declaresAny(resource)) continue
            val type = canaryType
            val id = canaryId
            // No sample exists when the catalog resource is undeclared, skipped, failed or empty;
            // each later resource is then skipped.
            if (type == null || id == null) {
                steps += TestStep(resource, TestStep.Status.Skipped, "Needs a title from a catalog first", 0L)
                continue
            }
            // Only declared for the item's type — skip gracefully otherwise.
            if (!manifest.declares(resource, type, id)) {
                steps += TestStep(resource, TestStep.Status.Skipped, "Not offered for this sample title", 0L)
                continue
            }
            // Each check here accepts any answer, so only a failed call fails the step; the
            // returned value is unused.
            when (resource) {
                "meta" -> timed(resource, { client.meta(base, type, id, force = true) }) { null }
                "stream" -> timed(resource, { client.streams(base, type, id, force = true) }) { null }
                else -> timed(resource, { client.subtitles(base, type, id, force = true) }) { null }
            }
        }
        // Steps appear in run order: catalog, then meta, stream and subtitles.
        return steps
    }
}
