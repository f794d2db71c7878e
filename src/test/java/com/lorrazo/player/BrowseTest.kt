/*
 * Opens BrowseActivity for each Kind and checks what the user sees: category tabs, item counts,
 * favourites toggled by long press, and which screen a click starts. Each test first adds an
 * xtream or m3u list. The tests then wait on visible text through shows and gone, because loading
 * finishes asynchronously.
 */
package com.lorrazo.player

import org.junit.Assert.assertEquals
import org.junit.Test

class BrowseTest : AppTest() {
    /**
     * The kind is passed as the enum name, for example "LIVE".
     */
    private fun browse(kind: Kind) = open<BrowseActivity>("kind" to kind.name)

    @Test fun xtreamChannelsByCategory() {
        xtream()
        val a = browse(Kind.LIVE)
        shows(a, "Canais", "Todos", "Favoritos", "Notícias", "Esportes")
        click(a, "Notícias")
        // After picking Notícias, only its two channels remain, and a channel from another
        // category must be hidden.
        shows(a, "2 item(ns)", "Jornal 24h", "Repórter Brasil")
        gone(a, "Gol TV")
    }

    @Test fun todosShowsEveryItemOfTheKind() {
        xtream()
        val a = browse(Kind.VOD)
        shows(a, "Filmes", "2 item(ns)", "Missão Final", "Riso Solto")
    }

    @Test fun favouriteIsAddedShownUnderFavoritosAndRemoved() {
        xtream()
        val a = browse(Kind.LIVE)
        shows(a, "Gol TV")
        find(a.window.decorView, "Gol TV")!!.performLongClick()
        assertEquals("Adicionado aos favoritos", toast())
        // The favourite is stored under the key LIVE:103.
        assertEquals(setOf("LIVE:103"), Store.favorites)
        click(a, "Favoritos")
        shows(a, "1 item(ns)", "Gol TV")
        gone(a, "Jornal 24h")
        find(a.window.decorView, "Gol TV")!!.performLongClick()
        assertEquals("Removido dos favoritos", toast())
        // Removing the last favourite while Favoritos is open empties that view straight away.
        shows(a, "Nenhum item nesta categoria")
        gone(a, "Gol TV")
    }

    @Test fun m3uGroupsAreTheCategories() {
        m3u()
        val a = browse(Kind.VOD)
        // In an M3U list the group title is the category name, commas included.
        shows(a, "Ação, Aventura", "Comédia")
        click(a, "Comédia")
        shows(a, "1 item(ns)", "Riso Solto")
    }

    @Test fun channelClickPlaysItWithItsZapIndex() {
        xtream()
        val a = browse(Kind.LIVE)
        shows(a, "Repórter Brasil")
        click(a, "Repórter Brasil")
        val i = started(a)
        assertEquals(PlayerActivity::class.java.name, i.component!!.className)
        assertEquals(standIn.url("/live/demo/demo123/102.ts"), i.getStringExtra("url"))
        // Repórter Brasil is the second of the three channels in Repo.zapList, so its zap index is
        // 1.
        assertEquals(1, i.getIntExtra("zap", -1))
        assertEquals(listOf("101", "102", "103"), Repo.zapList.map { it.id })
    }

    @Test fun xtreamSeriesOpensItsSeasons() {
        xtream()
        val a = browse(Kind.SERIES)
        shows(a, "Séries", "Cidade Alta")
        click(a, "Cidade Alta")
        val i = started(a)
        assertEquals(SeriesActivity::class.java.name, i.component!!.className)
        assertEquals(listOf("301", "Cidade Alta"), listOf(i.getStringExtra("id"), i.getStringExtra("name")))
    }

    @Test fun serverErrorShowsInRed() {
        // Requests under this server base get a 404 reply, as the expected message shows.
        xtream(standIn.url("/quebrado/"))
        val a = browse(Kind.LIVE)
        shows(a, "Não foi possível carregar: Servidor respondeu 404")
        assertEquals(C.RED, find(a.window.decorView, "Não foi possível carregar: Servidor respondeu 404")!!.currentTextColor)
    }
}
