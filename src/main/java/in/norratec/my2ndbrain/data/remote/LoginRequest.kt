/*
 * Username and password sent to log in; property names are the JSON keys.
 */
package `in`.norratec.my2ndbrain.data.remote

data class LoginRequest(
    val username: String,
    val password: String,
)
