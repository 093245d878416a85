/*
 * Body returned by chat, holding only the reply text.
 */
package `in`.norratec.my2ndbrain.data.remote

data class ChatResponse(
    val reply: String,
)
