/*
 * Declares the backend's HTTP endpoints as suspend Retrofit calls, each wrapped in Response so
 * callers check the status code and error body themselves rather than getting an exception for a
 * non-2xx reply.
 */
package `in`.norratec.my2ndbrain.data.remote

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Retrofit client for the my2ndbrain backend.
 */
interface ApiService {

    /**
     * Sends the audio part plus an optional language form field; a null language is left out of
     * the multipart body.
     */
    @Multipart
    @POST("sessions/{sessionId}/utterances")
    suspend fun uploadUtterance(
        @Path("sessionId") sessionId: String,
        @Part audio: MultipartBody.Part,
        @Part("language") language: RequestBody? = null,
    ): Response<UtteranceResponse>

    @POST("sessions")
    suspend fun createSession(
        @Body body: CreateSessionRequest,
    ): Response<CreateSessionResponse>

    @POST("sessions/{sessionId}/finalize")
    suspend fun finalizeSession(
        @Path("sessionId") sessionId: String,
    ): Response<FinalizeResponse>

    /**
     * Both date filters are optional, and a null value drops that query parameter from the URL.
     */
    @GET("sessions")
    suspend fun listSessions(
        @Query("date_from") dateFrom: String? = null,
        @Query("date_to") dateTo: String? = null,
    ): Response<List<SessionSummary>>

    @GET("sessions/{sessionId}")
    suspend fun getSession(
        @Path("sessionId") sessionId: String,
    ): Response<SessionDetail>

    @GET("context/today")
    suspend fun contextToday(): Response<List<ContextEntry>>

    /**
     * register and login both answer with AuthResponse, which carries the access token.
     */
    @POST("auth/register")
    suspend fun register(
        @Body body: RegisterRequest,
    ): Response<AuthResponse>

    @POST("auth/login")
    suspend fun login(
        @Body body: LoginRequest,
    ): Response<AuthResponse>

    @GET("health")
    suspend fun health(): Response<HealthResponse>

    @POST("chat")
    suspend fun chat(
        @Body body: ChatRequest,
    ): Response<ChatResponse>

    @GET("utterances/missing-audio")
    suspend fun missingAudio(): Response<MissingAudioResponse>

    @POST("utterances/{utteranceId}/audio")
    @Multipart
    suspend fun backfillAudio(
        @Path("utteranceId") utteranceId: String,
        @Part audio: MultipartBody.Part,
    ): Response<BackfillAudioResponse>

    @GET("utterances/{utteranceId}/audio")
    @Streaming
    suspend fun getUtteranceAudio(
        @Path("utteranceId") utteranceId: String,
    ): Response<ResponseBody>
}
