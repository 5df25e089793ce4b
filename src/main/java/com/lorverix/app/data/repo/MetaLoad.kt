package com.lorverix.app.data.repo

import com.lorverix.app.domain.model.Meta
import com.lorverix.app.domain.model.SourceError

/**
 * The outcome of a meta load, reduced for display. [fromCache] marks that
 * [meta] came from the cache; [errors] holds the source errors and
 * [notFound] marks a definitive miss.
 */
data class MetaLoad(
  val meta: Meta?,
  val loading: Boolean,
  val fromCache: Boolean = false,
  val errors: List<SourceError> = emptyList(),
  val notFound: Boolean = false,
) {
  /** Loading finished with only a cached meta to show and source errors reported. */
  val allFailed: Boolean get() = !loading && meta != null && fromCache && errors.isNotEmpty()
}
