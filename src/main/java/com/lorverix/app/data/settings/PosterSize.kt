/*
 * Size choices for poster images: small, medium or large.
 */
package com.lorverix.app.data.settings

enum class PosterSize { Small, Medium, Large }
