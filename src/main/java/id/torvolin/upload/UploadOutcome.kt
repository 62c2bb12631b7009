/*
 * Result of one upload: success with an optional server id, or an error message.
 */
package id.torvolin.upload

sealed interface UploadOutcome {
    data class Ok(val serverId: String?) : UploadOutcome
    data class Error(val message: String) : UploadOutcome
}
