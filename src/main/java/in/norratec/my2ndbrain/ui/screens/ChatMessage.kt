/*
 * One chat line, marked as the user's or as a reply.
 */
package `in`.norratec.my2ndbrain.ui.screens

data class ChatMessage(
    val text: String,
    val isUser: Boolean,
)
