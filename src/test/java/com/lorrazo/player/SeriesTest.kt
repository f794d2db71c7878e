/*
 * Robolectric tests for SeriesActivity, opened with a series id and name, against the catalog that
 * standIn serves after xtream(): season tabs, the episodes of the chosen season, the playback
 * intent an episode starts, and the empty and failed-load messages.
 */
package com.lorrazo.player

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SeriesTest : AppTest() {
    private fun series(id: String = "301") = open<SeriesActivity>("id" to id, "name" to "Cidade Alta")

    @Test fun seasonsInOrderWithTheFirstSeasonsEpisodes() {
        xtream()
        val a = series()
        shows(a, "3 episódios · 2 temporada(s)")
        // drop(2) skips the first two texts on screen, so the list runs from the season tabs to
        // season 1's episodes.
        assertEquals(listOf("Temporada 1", "Temporada 2", "E1 — Piloto", "E2 — A Volta"), texts(a).drop(2))
    }

    @Test fun aSeasonTabShowsItsEpisodes() {
        xtream()
        val a = series()
        shows(a, "Temporada 2")
        click(a, "Temporada 2")
        shows(a, "E1 — Retorno")
        gone(a, "E1 — Piloto")
    }

    @Test fun anEpisodePlaysWithSeriesSeasonAndNumber() {
        xtream()
        val a = series()
        shows(a, "E2 — A Volta")
        click(a, "E2 — A Volta")
        val i = started(a)
        // The URL is the /series/ path with the account's credentials, the episode id and its
        // extension; the title joins the series name with the season and episode numbers.
        assertEquals(listOf(standIn.url("/series/demo/demo123/3002.mp4"), "Cidade Alta · T1 E2"),
            listOf(i.getStringExtra("url"), i.getStringExtra("title")))
    }

    @Test fun aSeriesWithoutEpisodesSaysSo() {
        xtream()
        // Series 302 has no seasons key, so standIn's get_series_info answers with an empty
        // episodes array.
        standIn.catalog.getJSONObject("series").getJSONArray("items")
            .put(JSONObject().put("id", "302").put("name", "Vazia").put("cat", "20"))
        shows(series("302"), "Esta série ainda não tem episódios na lista")
    }

    @Test fun aLoadFailureShowsInRed() {
        // standIn answers 404 for every path under /quebrado/, so the load fails.
        xtream(standIn.url("/quebrado/"))
        val a = series()
        shows(a, "Não foi possível carregar: Servidor respondeu 404")
        assertEquals(C.RED, find(a.window.decorView, "Não foi possível carregar: Servidor respondeu 404")!!.currentTextColor)
    }
}
