/*
 * Navigation route names; sessionDetail fills SESSION_DETAIL's {sessionId} placeholder with a
 * concrete id.
 */
package `in`.norratec.my2ndbrain.ui

object Routes {
    const val RECORD = "record"
    const val CHAT = "chat"
    const val HISTORY = "history"
    const val SETTINGS = "settings"
    const val SESSION_DETAIL = "session/{sessionId}"
    fun sessionDetail(sessionId: String) = "session/$sessionId"
}
