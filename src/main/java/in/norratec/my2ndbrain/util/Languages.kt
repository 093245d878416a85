package `in`.norratec.my2ndbrain.util

/** The languages a session can be recorded in, as offered by the Record screen's dropdown. */
object Languages {
    data class Language(val code: String, val label: String)

    val ALL = listOf(
        Language("en", "English"),
        Language("hi", "Hindi"),
        Language("bn", "Bengali"),
        Language("ta", "Tamil"),
        Language("te", "Telugu"),
        Language("mr", "Marathi"),
        Language("es", "Spanish"),
        Language("fr", "French"),
        Language("de", "German"),
    )

    /** The label for [code], or the code itself when it is not in [ALL]. */
    fun labelFor(code: String): String = ALL.firstOrNull { it.code == code }?.label ?: code
}
