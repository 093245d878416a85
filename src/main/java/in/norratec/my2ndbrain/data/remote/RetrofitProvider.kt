package `in`.norratec.my2ndbrain.data.remote

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitProvider {
    /** Shared by every client built here, so they reuse one connection pool. */
    private val baseClient = OkHttpClient()

    /**
     * Gson maps the property names as written, which mirror the JSON keys. The token goes in
     * every request as a bearer token.
     */
    fun build(baseUrl: String, token: String): ApiService {
        val client = baseClient.newBuilder()
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
