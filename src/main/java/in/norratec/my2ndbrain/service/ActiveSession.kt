package `in`.norratec.my2ndbrain.service

/** Snapshot of a session currently being recorded, surfaced to the UI
 *  while the service is running. */
data class ActiveSession(val sessionId: String, val language: String)
