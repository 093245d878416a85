/*
 * Body for chat; scope defaults to today, date bounds optional.
 */
package `in`.norratec.my2ndbrain.data.remote

data class ChatRequest(
    val message: String,
    val scope: String = "today",
    val date_from: String? = null,
    val date_to: String? = null,
)
