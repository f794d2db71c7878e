/*
 * Loads the categories and items of the active playlist, either through an Xtream Codes server's
 * player_api.php actions or by parsing an M3U file, and keeps them in shared maps keyed by Kind.
 * The public suspend calls run on the IO dispatcher and call ensureList first, which drops held
 * data when the active list has changed. They then try a JSON cache file per list and kind before
 * downloading, and a full download writes that file. Downloads go through stream, which adds the
 * bytes read to downloaded, and jsonRows, which keeps only chosen keys while parsing. episodes and
 * the top-level loadXtream each make a single JSON request.
 */
package com.lorrazo.player

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sent as the User-Agent header on every request made by get and stream.
 */
const val UA = "Mozilla/5.0 (Linux; Android 10) LJTVPlayer/0.1"

/** Conteúdo das listas: categorias + itens por tipo, via Xtream Codes ou M3U. */
object Repo {

    /**
     * A single client shared by every request here, and it follows redirects.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Concurrent maps, since they are written inside withContext(Dispatchers.IO) while other
     * coroutines may read them.
     */
    val cats: MutableMap<Kind, List<Category>> = ConcurrentHashMap()
    val items: MutableMap<Kind, List<Item>> = ConcurrentHashMap()
    /**
     * Fast-search results keyed "KIND|catId", for example "LIVE|12". They are cleared along with
     * the other maps whenever the list changes or reset runs.
     */
    private val perCat = ConcurrentHashMap<String, List<Item>>()
    /**
     * Volatile so that readers on other threads see the latest count. Nothing in this object sets
     * it back to zero.
     */
    @Volatile
    var downloaded: Long = 0          // bytes lidos pelos streams (medidor)

    /** Lista usada para o zapeamento. */
    var zapList: List<Item> = emptyList()
    /**
     * The id of the list whose data the maps hold. A null value makes the next ensureList clear
     * them.
     */
    private var loadedFor: String? = null

    /**
     * Deletes every file in the cache directory, including the cache files of other lists and any
     * leftover .tmp files, so the next load downloads again.
     */
    fun reset() {
        loadedFor = null
        cats.clear(); items.clear(); perCat.clear()
        Store.cacheDir.listFiles()?.forEach { it.delete() }
    }

    // Store.active pode mudar: ao trocar de lista, descarta os dados da anterior.
    private fun ensureList(): PlayList {
        // Throws when no list is active, so callers of the public functions must expect this
        // exception.
        val pl = Store.active ?: throw Exception("Nenhuma lista configurada")
        if (loadedFor != pl.id) {
            loadedFor = pl.id
            cats.clear(); items.clear(); perCat.clear()
        }
        return pl
    }

    /**
     * Returns true only after a full load or cache read, because fast-search results go to perCat
     * and not to items.
     */
    fun hasFull(kind: Kind) = items.containsKey(kind)
    fun cached(kind: Kind): Boolean {
        // considera também a expiração (12h)
        val pl = Store.active ?: return false
        val f = cacheFile(pl, kind)
        // Checks only whether the file exists and its age, without parsing it. For example, a file
        // written 13 hours ago is older than MAX_AGE, so this returns false.
        return f.exists() && System.currentTimeMillis() - f.lastModified() < MAX_AGE
    }

    // ---- cache em disco (12h) ----
    private fun cacheFile(pl: PlayList, kind: Kind) =
        File(Store.cacheDir, "${pl.id}_${kind.name}.json")

    private fun writeCache(pl: PlayList, kind: Kind) {
        // grava em .tmp e renomeia: uma falha no meio não corrompe o cache anterior
        val file = cacheFile(pl, kind)
        val tmp = File(file.path + ".tmp")
        // The layout is {"cats":[[id,name]...],"items":[[id,name,logo,catId,url,num]...]}. A null
        // logo or url is written as "" and turned back into null by readCache, which must read the
        // fields in the same order.
        JsonWriter(tmp.bufferedWriter()).use { w ->
            w.beginObject()
            w.name("cats").beginArray()
            // When the kind has no categories in memory, an empty array is written.
            cats[kind]?.forEach { w.beginArray().value(it.id).value(it.name).endArray() }
            w.endArray()
            w.name("items").beginArray()
            items[kind]?.forEach {
                w.beginArray()
                    .value(it.id).value(it.name).value(it.logo ?: "")
                    .value(it.catId).value(it.url ?: "").value(it.num)
                    .endArray()
            }
            w.endArray(); w.endObject()
        }
        tmp.renameTo(file)
    }

    private fun readCache(pl: PlayList, kind: Kind): Boolean {
        val f = cacheFile(pl, kind)
        // A missing or expired file returns false without touching the maps.
        if (!f.exists() || System.currentTimeMillis() - f.lastModified() > MAX_AGE) return false
        // Any parse error, such as a truncated file or a wrong token type, is turned into false,
        // so callers fall back to downloading.
        return runCatching {
            JsonReader(f.bufferedReader()).use { r ->
                val cs = ArrayList<Category>()
                val its = ArrayList<Item>()
                r.beginObject()
                // Unknown top-level names are skipped.
                while (r.hasNext()) when (r.nextName()) {
                    "cats" -> { r.beginArray(); while (r.hasNext()) {
                        r.beginArray(); cs.add(Category(r.nextString(), r.nextString())); r.endArray()
                    }; r.endArray() }
                    "items" -> { r.beginArray(); while (r.hasNext()) {
                        r.beginArray()
                        val id = r.nextString(); val name = r.nextString(); val logo = r.nextString()
                        val catId = r.nextString(); val url = r.nextString(); val num = r.nextInt()
                        r.endArray()
                        its.add(Item(id, name, logo.ifEmpty { null }, catId, kind, url.ifEmpty { null }, num))
                    }; r.endArray() }
                    else -> r.skipValue()
                }
                r.endObject()
                // The maps are replaced only after the whole file has parsed, so a failed read
                // leaves the previous data in memory.
                cats[kind] = cs; items[kind] = its
            }
            true
        }.getOrDefault(false)
    }

    // ---- API pública ----
    suspend fun categories(kind: Kind): List<Category> = withContext(Dispatchers.IO) {
        val pl = ensureList()
        // Looks in memory first, then in the disk cache, then downloads through load, which checks
        // the cache again before fetching.
        cats[kind]?.let { return@withContext it }
        if (!readCache(pl, kind)) load(kind)
        // Returns an empty list when the load produced no categories for this kind.
        cats[kind] ?: emptyList()
    }

    suspend fun byCategory(kind: Kind, catId: String): List<Item> = withContext(Dispatchers.IO) {
        val pl = ensureList()
        // The fast path runs only for Xtream lists with no valid cache file. readCache is
        // evaluated last, and when it succeeds it has already filled the maps, so the full path
        // below filters those instead.
        if (TvSettings.fastSearch && pl.type != "m3u" && !readCache(pl, kind)) {
            // busca rápida: um request por categoria (sem lista completa)
            val itemsAction = when (kind) {
                Kind.LIVE -> "get_live_streams"
                Kind.VOD -> "get_vod_streams"
                Kind.SERIES -> "get_series"
            }
            // getOrPut keeps each category's result, so reopening a category makes no new request
            // until the list changes or reset runs.
            return@withContext perCat.getOrPut("$kind|$catId") {
                val rows = jsonRows(api(pl, itemsAction) + "&category_id=" + enc(catId), ITEM_KEYS)
                toItems(pl, kind, rows)
            }
        }
        if (!readCache(pl, kind)) load(kind)
        // The full path makes one download for the whole kind and then filters by category id in
        // memory.
        items[kind]?.filter { it.catId == catId } ?: emptyList()
    }

    /**
     * Throws with the status code on any non-2xx response. A response without a body yields "".
     */
    internal fun get(url: String): String {
        val req = Request.Builder().url(url).header("User-Agent", UA).build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("Servidor respondeu ${resp.code}")
            return resp.body?.string() ?: ""
        }
    }

    /** stream com contador de bytes baixados (soma em [downloaded]) */
    private fun <T> stream(url: String, block: (InputStream) -> T): T {
        // The response is closed as soon as block returns, so block must finish all its reading
        // inside this call.
        val req = Request.Builder().url(url).header("User-Agent", UA).build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("Servidor respondeu ${resp.code}")
            val counting = object : FilterInputStream(resp.body!!.byteStream()) {
                override fun read(): Int {
                    val c = super.read()
                    // An end-of-stream result of -1 is not counted.
                    if (c >= 0) downloaded++
                    return c
                }

                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    val n = super.read(b, off, len)
                    // A result of -1 or 0 adds nothing.
                    if (n > 0) downloaded += n
                    return n
                }
            }
            return block(counting)
        }
    }

    /** Lê um array JSON no stream mantendo SOMENTE os campos de [keys] de cada
     *  objeto; os demais são descartados durante o parsing incremental. */
    private fun jsonRows(url: String, keys: Set<String>): List<Map<String, String>> = stream(url) { ins ->
        val r = JsonReader(ins.reader(Charsets.UTF_8))
        val out = ArrayList<Map<String, String>>()
        // A body that is not an array, such as an error object, gives an empty list instead of an
        // error.
        if (r.peek() != JsonToken.BEGIN_ARRAY) { r.skipValue(); return@stream out }
        r.beginArray()
        while (r.hasNext()) {
            // Array entries that are not objects are skipped.
            if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); continue }
            val row = HashMap<String, String>(8)
            r.beginObject()
            while (r.hasNext()) {
                val name = r.nextName()
                if (name !in keys) { r.skipValue(); continue }
                when (r.peek()) {
                    // Numbers keep their text, so 42 becomes "42". A null value leaves the key
                    // absent, so callers fall back to their defaults.
                    JsonToken.STRING, JsonToken.NUMBER -> row[name] = r.nextString()
                    JsonToken.BOOLEAN -> row[name] = r.nextBoolean().toString()
                    JsonToken.NULL -> r.nextNull()
                    else -> r.skipValue()  // objetos/arrays aninhados são ignorados
                }
            }
            r.endObject()
            // A row is added even when none of its keys matched, as an empty map.
            out.add(row)
        }
        r.endArray()
        out
    }

    // ---------- Xtream Codes ----------
    private fun base(pl: PlayList) = pl.server.trimEnd('/')
    /**
     * With an empty action this is the bare login call used by checkXtream and loadXtream.
     * Credentials are URL-encoded, so a user "a b" becomes "a+b".
     */
    internal fun api(pl: PlayList, action: String = "") =
        ("${base(pl)}/player_api.php?username=${enc(pl.user)}&password=${enc(pl.pass)}" +
            if (action.isNotEmpty()) "&action=$action" else "")
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** testa login: retorna o status ou lança */
    suspend fun checkXtream(pl: PlayList): String = withContext(Dispatchers.IO) {
        // An HTTP error from get, or a body that is not a JSON object, throws here.
        val root = JSONObject(get(api(pl)))
        if (root.has("user_info")) {
            val ui = root.getJSONObject("user_info")
            val status = ui.optString("status", "?")
            // A missing or zero auth means the login failed. Otherwise the status is returned, or
            // "?" when there is none.
            if (ui.optInt("auth", 0) == 0) throw Exception("Usuário ou senha incorretos")
            status
        } else throw Exception("Resposta inválida do servidor")
    }

    /**
     * For an M3U list, loadM3u fills all three kinds at once but only the requested kind's cache
     * file is written. The other kinds are then served from memory by categories.
     */
    suspend fun load(kind: Kind) {
        withContext(Dispatchers.IO) {
            val pl = ensureList()
            if (readCache(pl, kind)) return@withContext
            if (pl.type == "m3u") loadM3u(pl) else loadXtream(pl, kind)
            writeCache(pl, kind)
        }
    }

    // campos que o app usa; o resto do JSON é descartado no stream
    private val ITEM_KEYS = setOf("stream_id", "series_id", "name", "stream_icon",
        "cover", "category_id", "num", "container_extension")

    private fun loadXtream(pl: PlayList, kind: Kind) {
        val (catAction, itemsAction) = when (kind) {
            Kind.LIVE -> "get_live_categories" to "get_live_streams"
            Kind.VOD -> "get_vod_categories" to "get_vod_streams"
            Kind.SERIES -> "get_series_categories" to "get_series"
        }
        // A missing id or name becomes "".
        cats[kind] = jsonRows(api(pl, catAction), setOf("category_id", "category_name")).map {
            Category(it["category_id"] ?: "", it["category_name"] ?: "")
        }
        // Makes two requests, categories and then items. If either one throws, no cache is
        // written.
        items[kind] = toItems(pl, kind, jsonRows(api(pl, itemsAction), ITEM_KEYS))
    }

    private fun toItems(pl: PlayList, kind: Kind, rows: List<Map<String, String>>): List<Item> {
        // Playback URLs put user and pass in the path after the server address, with trailing
        // slashes trimmed from that address.
        val b = base(pl); val u = pl.user; val p = pl.pass
        return rows.mapIndexed { i, o ->
            fun s(k: String) = o[k] ?: ""
            when (kind) {
                // The live URL is base/live/user/pass/streamId with the configured live format as
                // the extension. A missing or non-numeric num falls back to the row position, so
                // the first row gets 1.
                Kind.LIVE -> Item(
                    s("stream_id"), s("name"), o["stream_icon"].orEmpty().ifBlank { null },
                    s("category_id"), kind, "$b/live/$u/$p/${s("stream_id")}.${Store.liveFormat}",
                    o["num"]?.toIntOrNull() ?: (i + 1))
                // The extension is mp4 when container_extension is blank, and no num is passed.
                Kind.VOD -> Item(
                    s("stream_id"), s("name"), o["stream_icon"].orEmpty().ifBlank { null },
                    s("category_id"), kind,
                    "$b/movie/$u/$p/${s("stream_id")}.${s("container_extension").ifBlank { "mp4" }}")
                // Series have no URL. Their episodes are fetched later by episodes() using this
                // series_id, and the logo comes from cover.
                Kind.SERIES -> Item(
                    s("series_id"), s("name"), o["cover"].orEmpty().ifBlank { null },
                    s("category_id"), kind, null)
            }
        }
    }

    private fun loadM3u(pl: PlayList) {
        // A LinkedHashSet keeps the groups in first-seen order and drops duplicates.
        val byKind = mapOf(Kind.LIVE to mutableListOf<Item>(), Kind.VOD to mutableListOf(), Kind.SERIES to mutableListOf())
        val catsByKind = mapOf(Kind.LIVE to linkedSetOf<String>(), Kind.VOD to linkedSetOf(), Kind.SERIES to linkedSetOf())
        var pendingName = ""; var pendingLogo: String? = null
        // Carries the values of the last #EXTINF line to the next URL line. They are not cleared
        // after an item, so a URL with no #EXTINF line of its own reuses the previous name, logo
        // and group.
        var pendingGroup = "Sem categoria"; var n = 0
        // Matches key="value" attributes such as tvg-logo and group-title. The keys are lowercased
        // when collected.
        val attr = Regex("""([\w-]+)="([^"]*)"""")
        stream(pl.url) { ins ->
        ins.bufferedReader().useLines { seq ->
            seq.forEach { raw ->
                val line = raw.trim()
                if (line.startsWith("#EXTINF", true)) {
                    val attrs = attr.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
                    pendingLogo = attrs["tvg-logo"]?.ifBlank { null }
                    pendingGroup = attrs["group-title"]?.ifBlank { null } ?: "Sem categoria"
                    // The name is the text after the last comma, so `#EXTINF:-1 tvg-logo="x",News
                    // HD` gives "News HD".
                    pendingName = line.substringAfterLast(',').trim()
                } else if (line.isNotEmpty() && !line.startsWith("#")) {
                    val kind = when {
                        "/movie/" in line -> Kind.VOD
                        "/series/" in line -> Kind.SERIES
                        else -> Kind.LIVE
                    }
                    // n counts across all kinds, so the ids m1, m2 and so on are unique within the
                    // list, and num is the overall position rather than the position within a
                    // kind.
                    n++
                    catsByKind[kind]!!.add(pendingGroup)
                    byKind[kind]!!.add(Item("m$n", pendingName.ifBlank { "Item $n" }, pendingLogo,
                        pendingGroup, kind, line, n))
                }
            }
        } }
        // Every kind is replaced only after the whole file has been read, and a kind with no
        // entries gets empty lists.
        for (kind in Kind.values()) {
            // The group name serves as both the category id and the category name, which matches
            // the catId stored on each item.
            cats[kind] = catsByKind[kind]!!.map { Category(it, it) }
            items[kind] = byKind[kind]!!
        }
    }

    suspend fun episodes(seriesId: String): List<Episode> = withContext(Dispatchers.IO) {
        val pl = Store.active ?: throw Exception("Nenhuma lista configurada")
        // Uses the active list directly without calling ensureList, so the category maps are left
        // untouched.
        val root = JSONObject(get(api(pl, "get_series_info") + "&series_id=" + seriesId))
        val epObj = root.opt("episodes")
        val base = base(pl)
        val out = ArrayList<Episode>()
        fun add(season: String, arr: JSONArray) {
            for (i in 0 until arr.length()) {
                val e = arr.getJSONObject(i)
                val id = e.optString("id")
                // A blank or missing extension becomes mp4, and a missing episode_num falls back
                // to the position within that season's array, starting at 1.
                val ext = e.optString("container_extension", "mp4").ifBlank { "mp4" }
                out.add(Episode(id, e.optString("title"), season, e.optInt("episode_num", i + 1),
                    "$base/series/${pl.user}/${pl.pass}/$id.$ext"))
            }
        }
        // Episodes come either keyed by season number or as a single flat list
        when (epObj) {
            is JSONObject -> epObj.keys().forEach { add(it, epObj.getJSONArray(it)) }
            is JSONArray -> add("1", epObj)
        }
        // Seasons sort by number, so "2" comes before "10", and a non-numeric season key sorts as
        // 0.
        out.sortedWith(compareBy({ it.season.toIntOrNull() ?: 0 }, { it.num }))
    }

    private const val MAX_AGE = 12L * 60 * 60 * 1000   // 12h
}

/** Validade da conta Xtream: grava Store.expiry (dd/MM/yyyy, ou "Ilimitado") e atualiza a pílula.
 *  Uma falha deixa tudo como estava. */
suspend fun loadXtream(pl: PlayList, activity: MainActivity) {
    // Any failure, whether network, JSON, auth or date parsing, gives null and an early return,
    // leaving Store.expiry and the top bar as they were.
    val exp = runCatching {
        withContext(Dispatchers.IO) {
            val ui = JSONObject(Repo.get(Repo.api(pl))).getJSONObject("user_info")
            if (ui.optInt("auth", 0) == 0) throw Exception("Usuário ou senha incorretos")
            // isNull is also true for a missing key, so both a missing and a null exp_date mean
            // "Ilimitado".
            val date = if (ui.isNull("exp_date")) "" else ui.getString("exp_date")
            // exp_date is taken as seconds, times 1000 for Date's milliseconds, and formatted in
            // the device's default time zone.
            if (date.isBlank()) "Ilimitado"
            else SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date(date.toLong() * 1000))
        }
    }.getOrNull() ?: return
    // Runs after withContext has returned, so this code is back on the caller's dispatcher.
    Store.expiry = exp
    activity.refreshTop()
}
