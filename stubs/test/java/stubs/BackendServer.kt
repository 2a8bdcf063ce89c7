// Stand-in for the identity backend (a server that can't be had): a small HTTP server on 127.0.0.1 serving the digital-identity web page for a token and the outcome that page recorded for it.
package stubs

import java.net.InetAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class BackendServer : Dispatcher() {

    private val server = MockWebServer().also { it.dispatcher = this }

    /** The outcome that the third-party page recorded, by token. */
    private val outcomes = ConcurrentHashMap<String, String>()

    /** Starts the server and returns its address. */
    fun start(): HttpUrl {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/").newBuilder().host("127.0.0.1").build()
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return status(400)
        return when (url.encodedPath) {
            "/digital-identity/web-view" -> url.queryParameter("jwt")?.let { page(it, url) } ?: status(401)
            "/digital-identity/verify" -> verify(form(request.body.readUtf8()))
            "/digital-identity/outcome" -> request.getHeader("Authorization")?.removePrefix("Bearer ")
                ?.let { outcomes[it] }
                ?.let { MockResponse().setBody(JSONObject().put("outcome", it).toString()) }
                ?: status(404)
            else -> status(404)
        }
    }

    // The third-party page: the user shares their identity, declines or cancels; the form posts the choice.
    private fun page(jwt: String, url: HttpUrl): MockResponse {
        val theme = if (url.queryParameter("darkmode") == "true") "dark" else "light"
        return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(
            """<!DOCTYPE html><html lang="${url.queryParameter("locale")}" class="$theme"><body>
              |<h1>${url.queryParameter("di-subtype")} identity</h1>
              |<form method="post" action="verify"><input type="hidden" name="jwt" value="$jwt">
              |<button name="outcome" value="SUCCESS">Share my identity</button>
              |<button name="outcome" value="THIRD_PARTY_VERIFICATION_ERROR">Decline</button>
              |<button name="outcome" value="USER_CANCELLATION">Cancel</button>
              |</form></body></html>""".trimMargin()
        )
    }

    // Records the outcome for the token and sends the browser back to the app through the redirect deep link.
    private fun verify(form: Map<String, String>): MockResponse {
        val jwt = form["jwt"] ?: return status(401)
        outcomes[jwt] = form["outcome"] ?: return status(400)
        return MockResponse().setResponseCode(302).setHeader("Location", "ixrerex://ixrerex-di-redirect/done")
    }

    private fun form(body: String) = body.split('&').filter { '=' in it }.associate {
        it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun status(code: Int) = MockResponse().setResponseCode(code)
}
