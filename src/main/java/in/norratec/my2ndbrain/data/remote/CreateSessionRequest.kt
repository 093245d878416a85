/*
 * Body for createSession, carrying only the session language.
 */
package `in`.norratec.my2ndbrain.data.remote

data class CreateSessionRequest(
    val language: String,
)
