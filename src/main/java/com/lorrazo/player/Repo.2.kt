package com.lorrazo.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object Repo {
    suspend fun episodes(seriesId: String): List<Episode> = withContext(Dispatchers.IO) {
        val l = Store.active ?: throw Exception("Nenhuma lista configurada")
        val root = JSONObject(get(api(l, "get_series_info") + "&series_id=" + seriesId))
        // Absent or other-typed episodes yield an empty list.
        val epObj = root.opt("episodes")
        val base = base(l)
        val out = ArrayList<Episode>()
        fun add(season: String, arr: JSONArray) {
            for (i in 0 until arr.length()) {
                val e = arr.getJSONObject(i)
                val id = e.optString("id")
                // ifBlank also catches an empty extension, which the default misses.
                val ext = e.optString("container_extension", "mp4").ifBlank { "mp4" }
                // A missing episode_num falls back to list position plus one.
                out.add(Episode(id, e.optString("title"), season, e.optInt("episode_num", i + 1),
                    "$base/series/${l.user}/${l.pass}/$id.$ext"))
            }
        }
        // Episodes come either keyed by season number or as a single flat list
        when (epObj) {
            is JSONObject -> epObj.keys().forEach { add(it, epObj.getJSONArray(it)) }
            is JSONArray -> add("1", epObj)
        }
        // Seasons sort numerically ("10" after "2"); a non-numeric season counts as 0.
        out.sortedWith(compareBy({ it.season.toIntOrNull() ?: 0 }, { it.num }))
    }
}
