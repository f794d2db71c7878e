/*
 * Keeps every user setting in one SharedPreferences file named "ljtv". Each property is read from
 * the preferences on every get and written through put on every set. init must run before any
 * property or cacheDir is touched, because prefs and dir are lateinit. Playlists are stored as a
 * single JSON array string. The other settings are plain strings, ints, booleans and a string set,
 * and each has a default when its key is absent.
 */
package com.lorrazo.player

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/** Configurações do app, em SharedPreferences: sobrevivem ao fim do processo. */
object Store {
    private lateinit var prefs: SharedPreferences
    private lateinit var dir: File

    /** Chamado uma vez por App.onCreate. */
    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("ljtv", Context.MODE_PRIVATE)
        // The folder is only named here; cacheDir creates it on first use.
        dir = File(ctx.cacheDir, "listas")
    }

    /**
     * apply() writes to disk asynchronously, while later reads through the same preferences object
     * already see the new value.
     */
    private fun put(block: SharedPreferences.Editor.() -> Unit) = prefs.edit().apply(block).apply()

    var lists: List<PlayList>
        get() {
            // "[]" as the default makes a missing key read as an empty list.
            val a = JSONArray(prefs.getString("lists", "[]"))
            return (0 until a.length()).map { i ->
                a.getJSONObject(i).run {
                    // getString throws when a field is missing, so every stored entry needs all
                    // seven fields, which the setter always writes.
                    PlayList(getString("id"), getString("name"), getString("type"), getString("server"),
                        getString("user"), getString("pass"), getString("url"))
                }
            }
        }
        set(v) = put {
            putString("lists", JSONArray(v.map {
                // An empty string is stored as-is for fields a list type does not use, such as url
                // for "xtream".
                JSONObject(mapOf("id" to it.id, "name" to it.name, "type" to it.type, "server" to it.server,
                    "user" to it.user, "pass" to it.pass, "url" to it.url))
            }).toString())
        }

    var activeId: String?
        get() = prefs.getString("activeId", null)
        set(v) = put { putString("activeId", v) }

    /** A lista de id activeId; senão a primeira; senão nenhuma. */
    val active: PlayList?
        get() = lists.let { l -> l.firstOrNull { it.id == activeId } ?: l.firstOrNull() }

    var expiry: String?
        get() = prefs.getString("expiry", null)
        set(v) = put { putString("expiry", v) }

    /** Identificador do aparelho mostrado ao usuário, criado uma vez (AA:BB:CC:DD:EE:FF). */
    val mac: String
        get() = prefs.getString("mac", null)
            ?: Random.nextBytes(6).joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
                .also { m -> put { putString("mac", m) } }

    /** Pasta do cache em disco do Repo. */
    val cacheDir: File get() = dir.apply { mkdirs() }

    /**
     * The defaults in these getters apply only while the key is absent; a default is never written
     * back to the preferences.
     */
    var liveFormat: String
        get() = prefs.getString("liveFormat", null) ?: "ts"
        set(v) = put { putString("liveFormat", v) }

    var player: String
        get() = prefs.getString("player", null) ?: "interno"
        set(v) = put { putString("player", v) }

    var quality: String
        get() = prefs.getString("quality", null) ?: "auto"
        set(v) = put { putString("quality", v) }

    var deviceMode: String
        get() = prefs.getString("deviceMode", null) ?: "auto"
        set(v) = put { putString("deviceMode", v) }

    /**
     * PlayerActivity uses this value directly as a pixel size for subtitles.
     */
    var subSize: Int
        get() = prefs.getInt("subSize", 22)
        set(v) = put { putInt("subSize", v) }

    var hour24: Boolean
        get() = prefs.getBoolean("hour24", true)
        set(v) = put { putBoolean("hour24", v) }

    /** Item.key dos favoritos. */
    var favorites: Set<String>
        get() = prefs.getStringSet("favorites", null)?.toSet() ?: emptySet()
        set(v) = put { putStringSet("favorites", v) }
}
