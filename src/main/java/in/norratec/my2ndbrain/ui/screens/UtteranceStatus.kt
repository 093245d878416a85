/*
 * Lists the upload states an utterance can show in the UI.
 */
package `in`.norratec.my2ndbrain.ui.screens

enum class UtteranceStatus { UPLOADING, DONE, QUEUED }
