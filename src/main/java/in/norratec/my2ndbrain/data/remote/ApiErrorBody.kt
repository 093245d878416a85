package `in`.norratec.my2ndbrain.data.remote

/** Error body shape returned by the API. */
data class ApiErrorBody(val error: String?)
