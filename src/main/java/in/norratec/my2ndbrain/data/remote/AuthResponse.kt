/*
 * User id, username and access token returned by register and login.
 */
package `in`.norratec.my2ndbrain.data.remote

data class AuthResponse(
    val user_id: Int,
    val username: String,
    val access_token: String,
)
