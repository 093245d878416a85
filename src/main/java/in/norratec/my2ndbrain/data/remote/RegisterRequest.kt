/*
 * Username and password sent to register, the same shape as LoginRequest.
 */
package `in`.norratec.my2ndbrain.data.remote

data class RegisterRequest(
    val username: String,
    val password: String,
)
