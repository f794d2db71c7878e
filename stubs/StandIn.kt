// Stand-in, built with the tests only (stubs/), for the servers outside this project: an IPTV panel
// that speaks the Xtream Codes player API, its M3U playlist, and the app's update server. The HTTP
// part is okhttp's MockWebServer; every answer is computed from catalog.json and the settings here.
package com.lorrazo.player

import java.io.File
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StandIn : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }

    /** Categories, items and the account; may be changed while running. */
    val catalog = JSONObject(File("stubs/catalog.json").readText())
    val account: JSONObject get() = catalog.getJSONObject("account")

    /** The newest version that the update document announces. */
    var versionCode = 6
    var versionName = "0.6"

    fun start() = apply { server.start() }
    fun stop() = server.shutdown()
    fun url(path: String) = server.url(path).toString()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val u = request.requestUrl!!
        return when (u.encodedPath) {
            "/player_api.php" -> ok(api(u).toString())
            "/get.php" -> if (authorized(u)) ok(m3u()) else MockResponse().setResponseCode(403)
            "/update.json" -> ok(JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("apk", url("/ljtv.apk")).toString())
            "/ljtv.apk" -> MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody(Buffer().write(File("target/app.ap_").readBytes()))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun ok(body: String) = MockResponse().setBody(body)

    private fun authorized(u: HttpUrl) = u.queryParameter("username") == account.getString("username") &&
        u.queryParameter("password") == account.getString("password")

    private fun list(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }
    private fun cats(kind: String) = list(catalog.getJSONObject(kind).getJSONArray("categories"))
    private fun items(kind: String) = list(catalog.getJSONObject(kind).getJSONArray("items"))

    private fun api(u: HttpUrl): Any {
        if (!authorized(u)) return JSONObject().put("user_info", JSONObject().put("auth", 0))
        val action = u.queryParameter("action")
            ?: return JSONObject().put("user_info", JSONObject().put("auth", 1).put("status", account["status"])
                .put("exp_date", account.opt("exp_date") ?: JSONObject.NULL))
        val kind = when {
            "live" in action -> "live"
            "vod" in action -> "vod"
            else -> "series"
        }
        if (action == "get_series_info") {
            val s = items(kind).first { it["id"] == u.queryParameter("series_id") }
            val seasons = s.optJSONObject("seasons") ?: return JSONObject().put("episodes", JSONArray())
            val episodes = JSONObject()
            for (season in seasons.keys()) episodes.put(season, JSONArray(list(seasons.getJSONArray(season)).map {
                JSONObject().put("id", it["id"]).put("title", it["title"]).put("episode_num", it["num"])
                    .put("season", season).put("container_extension", it["ext"])
            }))
            return JSONObject().put("info", JSONObject().put("name", s["name"])).put("episodes", episodes)
        }
        if (action.endsWith("_categories")) return JSONArray(cats(kind).map {
            JSONObject().put("category_id", it["id"]).put("category_name", it["name"])
        })
        val cat = u.queryParameter("category_id")
        return JSONArray(items(kind).mapIndexed { i, o ->
            JSONObject().put("name", o["name"]).put("category_id", o["cat"]).apply {
                // Live, movie and series entries carry only these fields with name and
                // category_id; an Xtream panel's list entries also carry fields such as
                // stream_type, which are absent here.
                when (kind) {
                    "live" -> put("num", i + 1).put("stream_id", o["id"]).put("stream_icon", url(o.getString("logo")))
                    "vod" -> put("stream_id", o["id"]).put("container_extension", o["ext"])
                    else -> put("series_id", o["id"])
                }
            }
        }.filter { cat == null || it["category_id"] == cat })
    }

    /** The same catalog as an M3U playlist: live, then movies, then each series' episodes. */
    private fun m3u() = buildString {
        // Every /get.php request gets this same extended playlist with tvg-logo and group-title,
        // whatever its type parameter; an Xtream panel leaves these attributes out when type is
        // m3u and adds them for m3u_plus.
        append("#EXTM3U\n")
        val path = "${account.getString("username")}/${account.getString("password")}"
        fun entry(name: String, group: String, url: String, logo: String? = null) {
            val tvgLogo = logo?.let { " tvg-logo=\"${url(it)}\"" } ?: ""
            append("#EXTINF:-1$tvgLogo group-title=\"$group\",$name\n$url\n")
        }
        for (kind in listOf("live", "vod", "series")) {
            val group = cats(kind).associate { it.getString("id") to it.getString("name") }
            for (o in items(kind)) {
                val g = group.getValue(o.getString("cat"))
                when (kind) {
                    "live" -> entry(o.getString("name"), g, url("/live/$path/${o["id"]}.ts"), o.getString("logo"))
                    "vod" -> entry(o.getString("name"), g, url("/movie/$path/${o["id"]}.${o["ext"]}"))
                    else -> o.optJSONObject("seasons")?.let { seasons ->
                        for (season in seasons.keys()) for (e in list(seasons.getJSONArray(season)))
                            entry("${o["name"]} T$season E${e["num"]}", g, url("/series/$path/${e["id"]}.${e["ext"]}"))
                    }
                }
            }
        }
    }
}
