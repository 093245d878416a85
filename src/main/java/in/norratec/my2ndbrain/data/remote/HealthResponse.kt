/*
 * The server's health reply, carrying only its status string.
 */
package `in`.norratec.my2ndbrain.data.remote

data class HealthResponse(
    val status: String,
)
