package com.lorverix.app.data.remote

/** Classification of an [AddonFailure]; the caller-ready sentence for each kind is
 * [AddonFailure.userMessage]. [NotJson] and [Unknown] may surface the detail in
 * [AddonFailure.message] directly. */
enum class AddonErrorKind {
    InvalidUrl,
    NotManifestUrl,   // well-formed but not a /manifest.json link
    NoConnection,
    Timeout,
    /**
     * Only for SSL failures without a reset-like message; see fromIo.
     */
    Tls,
    HttpStatus,       // code in httpCode
    NotJson,          // body is not a readable manifest
    MissingIdentity,  // manifest lacks an id or name
    Incompatible,
    Empty,
    /**
     * userMessage shows the raw message for this kind.
     */
    Unknown,
}
