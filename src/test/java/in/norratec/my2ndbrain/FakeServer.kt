package `in`.norratec.my2ndbrain

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import `in`.norratec.my2ndbrain.data.local.SettingsStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * MockWebServer in the notes server's place, answering by route ("POST sessions") rather than
 * by arrival order, since the upload worker may call it at any time. A route answers its
 * responses in turn and repeats the last; an unknown route gets 404. The app's settings, which
 * outlive a test in Robolectric's shared process, are pointed at it with the given token.
 */
class FakeServer(token: String? = "tok") : Dispatcher() {
    val server = MockWebServer().apply { dispatcher = this@FakeServer; start() }
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val routes = ConcurrentHashMap<String, MutableList<MockResponse>>()
    val app: Context = ApplicationProvider.getApplicationContext()

    init {
        runBlocking {
            SettingsStore(app).run {
                setBaseUrl(server.url("/api/v1/").toString())
                setApiKey("key")
                if (token == null) clearSession() else setSession(token, "ada")
                setLastSession("", "en")
            }
        }
    }

    fun on(route: String, vararg responses: MockResponse) = apply { routes[route] = responses.toMutableList() }

    fun on(route: String, json: String, code: Int = 200) = on(route, json(json, code))

    /** The requests to a route so far. */
    fun hits(route: String) = requests.filter { key(it) == route }

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests += request
        val queue = routes[key(request)] ?: return json("""{"error":"not found"}""", 404)
        return synchronized(queue) { if (queue.size > 1) queue.removeAt(0) else queue[0] }
    }

    private fun key(r: RecordedRequest) = "${r.method} ${r.requestUrl!!.encodedPath.removePrefix("/api/v1/")}"

    companion object {
        fun json(body: String, code: Int = 200): MockResponse =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)
    }
}
