/*
 * Wraps the app's HTTP API and a local queue of pending recordings behind suspend calls that
 * return Result instead of throwing. Every call builds a fresh ApiService from the base URL and
 * credentials held in SettingsStore, so a login, logout or URL change applies from the next
 * request. Login and registration write the returned token and username back into settings, and
 * createSession records the last session. A recording goes through uploadUtteranceOrQueue: on
 * success it is moved into the recordings cache under its utterance id, otherwise a queue row is
 * written for drainQueue to retry. syncMissingAudio reads that same cache to re-send audio the
 * server reports missing.
 */
package `in`.norratec.my2ndbrain.data.repo

import android.content.Context
import `in`.norratec.my2ndbrain.data.local.QueueDatabase
import `in`.norratec.my2ndbrain.data.local.QueuedUtterance
import `in`.norratec.my2ndbrain.data.local.SettingsStore
import `in`.norratec.my2ndbrain.data.remote.ApiService
import `in`.norratec.my2ndbrain.data.remote.ChatRequest
import `in`.norratec.my2ndbrain.data.remote.ContextEntry
import `in`.norratec.my2ndbrain.data.remote.CreateSessionRequest
import `in`.norratec.my2ndbrain.data.remote.FinalizeResponse
import `in`.norratec.my2ndbrain.data.remote.LoginRequest
import `in`.norratec.my2ndbrain.data.remote.RegisterRequest
import `in`.norratec.my2ndbrain.data.remote.RetrofitProvider
import `in`.norratec.my2ndbrain.data.remote.SessionDetail
import `in`.norratec.my2ndbrain.data.remote.SessionSummary
import `in`.norratec.my2ndbrain.data.remote.UtteranceResponse
import `in`.norratec.my2ndbrain.util.CountingRequestBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Network + offline-queue facade. Reads the endpoint and credentials from SettingsStore
 * on each call; the session token is used when logged in, else the API key.
 */
class BrainRepository(private val context: Context) {
    private val settings = SettingsStore(context)
    /**
     * Lazy, so the database is opened only when a queue method first runs.
     */
    private val queueDao by lazy { QueueDatabase.get(context).queuedUtteranceDao() }

    private val recordingsDir: File by lazy {
        // The directory is created on first use. The result of mkdirs is ignored, so a failure
        // shows up later as a file error.
        File(context.filesDir, "recordings").apply { mkdirs() }
    }

    /**
     * Rebuilt on every call. The session token wins over the API key whenever one is stored.
     */
    private suspend fun api(): ApiService = RetrofitProvider.build(
        settings.currentBaseUrl(),
        settings.currentAuthToken() ?: settings.currentApiKey()
    )

    // ---- Account ----

    suspend fun register(username: String, password: String): Result<Unit> = try {
        val r = api().register(RegisterRequest(username, password))
        val body = r.body()
        // A non-2xx status and a 2xx status with an empty body both end here. Network errors
        // thrown by the call reach the catch below and become failures as well.
        if (!r.isSuccessful || body == null) {
            // Only 409 gets its own message. Any other code, for example 500, yields "Registration
            // failed: 500".
            val msg = if (r.code() == 409) "That username is already taken."
                      else "Registration failed: ${r.code()}"
            throw Exception(msg)
        }
        // The session is saved only after a usable body arrives, so later api() calls switch to
        // the new token.
        settings.setSession(body.access_token, body.username)
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun login(username: String, password: String): Result<Unit> = try {
        val r = api().login(LoginRequest(username, password))
        val body = r.body()
        if (!r.isSuccessful || body == null) {
            val msg = if (r.code() == 401) "Incorrect username or password."
                      else "Login failed: ${r.code()}"
            throw Exception(msg)
        }
        settings.setSession(body.access_token, body.username)
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun logout() {
        // With the session cleared, the next api() call falls back to the API key.
        settings.clearSession()
    }

    // ---- Context ----

    suspend fun contextToday(): Result<List<ContextEntry>> = try {
        val r = api().contextToday()
        // takeIf turns a failed status into null, so a missing body and an error status both throw
        // with the status code.
        Result.success(r.body()?.takeIf { r.isSuccessful } ?: throw Exception("contextToday failed: ${r.code()}"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ---- Session ----

    suspend fun createSession(language: String): Result<String> = try {
        val r = api().createSession(CreateSessionRequest(language))
        val body = r.body()?.takeIf { r.isSuccessful } ?: throw Exception("createSession failed: ${r.code()}")
        // The session id is saved together with its language.
        settings.setLastSession(body.session_id, language)
        Result.success(body.session_id)
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ---- Utterances (online with offline fallback) ----

    /** Local cache file for an utterance's recording. */
    fun localRecordingFile(utteranceId: String): File {
        val file = File(recordingsDir, "$utteranceId.wav")
        // The separator is appended so that a sibling directory whose name starts with
        // "recordings" does not pass the prefix test.
        val base = recordingsDir.canonicalPath + File.separator
        // An id such as "../x" resolves outside the directory and makes require throw
        // IllegalArgumentException.
        require(file.canonicalPath.startsWith(base)) { "Invalid utterance id" }
        return file
    }

    suspend fun uploadUtteranceOrQueue(
        sessionId: String,
        language: String,
        wavFile: File,
        onUploadProgress: (Float) -> Unit = {}
    ): Result<UtteranceResponse> {
        return try {
            // A server rejection returns null here, while network errors throw. Both paths enqueue
            // the file, and a rejection reports "upload_failed_queued".
            val response = doUpload(sessionId, language, wavFile, onUploadProgress)
            if (response != null) {
                // The file is cached only after success. A queued file stays at its original path,
                // which the queue row points to.
                cacheLocallyBestEffort(wavFile, response.utterance_id)
                Result.success(response)
            } else {
                enqueue(sessionId, language, wavFile)
                Result.failure(Exception("upload_failed_queued"))
            }
        } catch (e: Exception) {
            enqueue(sessionId, language, wavFile)
            Result.failure(e)
        }
    }

    /** Moves the uploaded file into the local recordings cache; failures are ignored. */
    private fun cacheLocallyBestEffort(wavFile: File, utteranceId: String) {
        try {
            // The file is copied and then deleted. If the copy or the id check fails, the original
            // file is left in place.
            wavFile.copyTo(localRecordingFile(utteranceId), overwrite = true)
            wavFile.delete()
        } catch (_: Exception) { }
    }

    /** Downloads an utterance's recording into the local cache, overwriting any existing copy. */
    suspend fun downloadUtteranceAudio(utteranceId: String): Result<File> = try {
        val response = api().getUtteranceAudio(utteranceId)
        val body = response.body()?.takeIf { response.isSuccessful }
            ?: throw Exception("download_failed_${response.code()}")
        val target = localRecordingFile(utteranceId)
        // An existing cached copy is overwritten. use closes the body and the output stream even if
        // the copy throws. The streamed body is read off the main thread, where callers are.
        withContext(Dispatchers.IO) {
            body.use { target.outputStream().use { out -> body.byteStream().copyTo(out) } }
        }
        Result.success(target)
    } catch (e: CancellationException) {
        throw e // a download the caller cancelled ends quietly, not as a failure
    } catch (e: Exception) {
        Result.failure(e)
    }

    private suspend fun doUpload(
        sessionId: String,
        language: String,
        wavFile: File,
        onUploadProgress: (Float) -> Unit = {}
    ): UtteranceResponse? {
        // The body streams from the file rather than loading it into memory. The progress callback
        // is handed to CountingRequestBody.
        val body = wavFile.asRequestBody("audio/wav".toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData(
            "audio", wavFile.name, CountingRequestBody(body, onUploadProgress)
        )
        val langPart = language.toRequestBody("text/plain".toMediaTypeOrNull())
        val r = api().uploadUtterance(sessionId, part, langPart)
        // Returns null for a non-2xx status or an empty body. Exceptions propagate, and both
        // callers catch them.
        return if (r.isSuccessful) r.body() else null
    }

    private suspend fun enqueue(sessionId: String, language: String, wavFile: File) {
        // Only the path is stored, so the WAV file must stay on disk until the row is drained.
        queueDao.insert(
            QueuedUtterance(
                sessionId = sessionId,
                language = language,
                filePath = wavFile.absolutePath,
                createdAtMillis = System.currentTimeMillis()
            )
        )
    }

    /** Attempts to drain the offline queue. Returns true if all items uploaded. */
    suspend fun drainQueue(): Boolean {
        // The list is read once. Rows inserted while the loop runs wait for the next call.
        val items = queueDao.all()
        var allOk = true
        for (item in items) {
            val file = File(item.filePath)
            // A row whose file has vanished is dropped without marking the drain as failed.
            if (!file.exists()) { queueDao.delete(item.id); continue }
            // An item without a session id can never be uploaded; discard it.
            if (item.sessionId.isBlank()) {
                queueDao.delete(item.id); file.delete(); continue
            }
            try {
                val response = doUpload(
                    item.sessionId, item.language, file
                )
                // Example: with three rows (one missing file, one accepted, one rejected with
                // 500), two rows are deleted, one gets its attempt count raised, and the method
                // returns false.
                if (response != null) {
                    queueDao.delete(item.id)
                    // The row is removed before the file is moved into the cache, so a failed move
                    // cannot cause a second upload.
                    cacheLocallyBestEffort(file, response.utterance_id)
                } else {
                    queueDao.incrementAttempts(item.id); allOk = false
                }
            } catch (e: Exception) {
                queueDao.incrementAttempts(item.id); allOk = false
            }
        }
        // An empty queue returns true.
        return allOk
    }

    suspend fun pendingQueueSize(): Int = queueDao.count()

    // ---- History & Chat ----

    suspend fun listSessions(dateFrom: String? = null, dateTo: String? = null): Result<List<SessionSummary>> = try {
        // Null dates are passed through unchanged to the API call.
        val r = api().listSessions(dateFrom, dateTo)
        Result.success(r.body()?.takeIf { r.isSuccessful } ?: throw Exception("listSessions failed: ${r.code()}"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun getSession(sessionId: String): Result<SessionDetail> = try {
        val r = api().getSession(sessionId)
        Result.success(r.body()?.takeIf { r.isSuccessful } ?: throw Exception("getSession failed: ${r.code()}"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun finalizeSession(sessionId: String): Result<FinalizeResponse> = try {
        val r = api().finalizeSession(sessionId)
        Result.success(r.body()?.takeIf { r.isSuccessful } ?: throw Exception("finalize failed: ${r.code()}"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun chat(message: String, scope: String, dateFrom: String? = null, dateTo: String? = null): Result<String> = try {
        val r = api().chat(ChatRequest(message, scope, dateFrom, dateTo))
        // A successful response without a reply also fails, with the status code in the message.
        Result.success(r.body()?.takeIf { r.isSuccessful }?.reply ?: throw Exception("chat failed: ${r.code()}"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ---- Audio backfill ----

    /**
     * Asks the server which utterances lack audio, then uploads any that are still in
     * the local cache. Returns how many uploads succeeded.
     */
    suspend fun syncMissingAudio(): Result<Int> = try {
        val r = api().missingAudio()
        // A failed status or a missing id list fails the whole sync before any upload starts.
        val ids = r.body()?.utterance_ids?.takeIf { r.isSuccessful }
            ?: throw Exception("missingAudio failed: ${r.code()}")
        var recovered = 0
        for (id in ids) {
            // Ids that would resolve outside the cache are skipped rather than failing the batch.
            val local = try { localRecordingFile(id) } catch (_: IllegalArgumentException) { continue }
            // Only ids whose audio is still cached can be recovered. The rest are skipped
            // silently.
            if (!local.exists()) continue
            try {
                val part = MultipartBody.Part.createFormData(
                    "audio", local.name, local.asRequestBody("audio/wav".toMediaTypeOrNull())
                )
                // The local copy is kept after a backfill, so it can still be replayed later.
                val resp = api().backfillAudio(id, part)
                if (resp.isSuccessful) recovered++
            } catch (_: Exception) { }
            // A single failed upload shouldn't abort the rest of the batch.
        }
        // Example: five missing ids, three found locally and two accepted by the server, gives
        // success(2).
        Result.success(recovered)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
