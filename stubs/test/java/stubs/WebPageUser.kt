// Stand-in for the app's web view and its user (Robolectric's WebView loads no pages): submits the digital-identity page's form with the button the user pressed and returns the deep link the page redirects to.
package stubs

import android.net.Uri
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

object WebPageUser {

    /**
     * A WebView would follow the 302, but this client stops at it to read Location.
     */
    private val client = OkHttpClient.Builder().followRedirects(false).build()

    /** Loads nothing: [html] is the page shown at [baseUrl]; presses the button labelled [button]. */
    fun press(html: String, baseUrl: String, button: String): Uri {
        val form = Regex("""<form method="post" action="([^"]+)">(.*?)</form>""", RegexOption.DOT_MATCHES_ALL).find(html)
            ?: error("no form on the page")
        val body = FormBody.Builder()
        Regex("""<input type="hidden" name="([^"]+)" value="([^"]*)">""").findAll(form.groupValues[2])
            .forEach { body.add(it.groupValues[1], it.groupValues[2]) }
        val pressed = Regex("""<button name="([^"]+)" value="([^"]+)">$button</button>""").find(form.groupValues[2])
            ?: error("no button $button")
        body.add(pressed.groupValues[1], pressed.groupValues[2])
        val url = baseUrl.toHttpUrl().resolve(form.groupValues[1]) ?: error("bad form action")
        client.newCall(Request.Builder().url(url).post(body.build()).build()).execute().use {
            return Uri.parse(it.header("Location") ?: error("no redirect: HTTP ${it.code}"))
        }
    }
}
