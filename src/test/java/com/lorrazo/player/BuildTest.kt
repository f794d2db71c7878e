/*
 * Checks that each screen builds and shows its heading, and that Store keeps its values across a
 * simulated process restart. It also checks how Store.active picks a list and how an M3U list is
 * split into kinds and categories. Finally, it checks that Repo's disk cache serves a second load
 * without contacting the server until reset.
 */
package com.lorrazo.player

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.util.ReflectionHelpers

class BuildTest : AppTest() {
    @Test fun everyScreenOpensWithItsResources() {
        xtream()
        val main = open<MainActivity>()
        assertTrue(texts(main).containsAll(listOf("LJTV", "Canais", "Filmes", "Séries", "Minhas listas")))
        assertNotNull(main.getDrawable(R.drawable.logo))
        // The first string that texts returns is taken as each screen's heading.
        assertEquals("Minhas listas", texts(open<PlaylistActivity>())[0])
        assertEquals("Adicionar lista", texts(open<AddListActivity>())[0])
        assertEquals("Configurações", texts(open<SettingsActivity>())[0])
        assertEquals("Filmes", texts(open<BrowseActivity>("kind" to "VOD"))[0])
        assertEquals("Cidade Alta", texts(open<SeriesActivity>("id" to "301", "name" to "Cidade Alta"))[0])
        assertTrue("Jornal 24h" in texts(open<PlayerActivity>("url" to standIn.url("/a.ts"), "title" to "Jornal 24h")))
    }

    @Test fun storeKeepsItsValuesForANewProcess() {
        val pl = xtream()
        Store.player = "vlc"; Store.quality = "eco"; Store.liveFormat = "m3u8"; Store.deviceMode = "tv"
        Store.subSize = 30; Store.hour24 = false; Store.expiry = "Ilimitado"; Store.favorites = setOf("LIVE:101")
        val mac = Store.mac
        // The MAC is six random bytes, each shown as two uppercase hex digits and joined by
        // colons.
        assertTrue(mac.matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))
        // a new process: the preferences are written out, the in-memory copy dropped, the file read again
        android.app.QueuedWork.waitToFinish()
        // Clearing the static cache of preference objects makes getSharedPreferences read the file
        // again, as a new process would.
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null)
        Store.init(app)
        assertEquals(listOf(pl), Store.lists)
        // Store.mac must return the stored value instead of generating a new one.
        assertEquals(listOf("vlc", "eco", "m3u8", "tv", "Ilimitado", mac),
            listOf(Store.player, Store.quality, Store.liveFormat, Store.deviceMode, Store.expiry, Store.mac))
        assertEquals(30, Store.subSize)
        assertFalse(Store.hour24)
        assertEquals(setOf("LIVE:101"), Store.favorites)
    }

    @Test fun activeIsTheChosenListElseTheFirstElseNone() {
        assertNull(Store.active)
        val a = xtream()
        val b = m3u()
        // add makes each new list active, so the later list b wins.
        assertEquals(b, Store.active)
        Store.activeId = "removida"
        // An activeId that matches no list falls back to the first stored list.
        assertEquals(a, Store.active)
    }

    @Test fun m3uKindByUrlGroupAsCategoryLogoAndNameAfterLastComma() = runBlocking {
        m3u()
        // The group title serves as both the category's id and its name.
        assertEquals(listOf(Category("Ação, Aventura", "Ação, Aventura"), Category("Comédia", "Comédia")),
            Repo.categories(Kind.VOD))
        val movie = Repo.items[Kind.VOD]!![0]
        assertEquals(listOf("Missão Final", "Ação, Aventura", null), listOf(movie.name, movie.catId, movie.logo))
        assertTrue(movie.url!!.endsWith("/movie/demo/demo123/201.mkv"))
        val channel = Repo.items[Kind.LIVE]!![0]
        assertEquals(listOf("Jornal 24h", "Notícias", standIn.url("/logos/jornal.png")),
            listOf(channel.name, channel.catId, channel.logo))
        // The expected order puts T2 E1 before T1 E1, so no sorting by season is assumed.
        assertEquals(listOf("Cidade Alta T2 E1", "Cidade Alta T1 E1", "Cidade Alta T1 E2"),
            Repo.items[Kind.SERIES]!!.map { it.name })
    }

    @Test fun diskCacheServesTheSecondLoadUntilReset() = runBlocking {
        xtream()
        Repo.categories(Kind.LIVE)
        // This records the request count after the first load; the second load must not add to it.
        val requests = standIn.server.requestCount
        assertTrue(Repo.cached(Kind.LIVE))
        // Emptying the in-memory maps leaves only the disk cache to answer the next load.
        Repo.items.clear(); Repo.cats.clear()
        Repo.load(Kind.LIVE)
        assertEquals(requests, standIn.server.requestCount)
        assertEquals(3, Repo.items[Kind.LIVE]!!.size)
        Repo.reset()
        assertFalse(Repo.cached(Kind.LIVE))
        // reset also deletes the cache files.
        assertEquals(0, Store.cacheDir.listFiles()!!.size)
        Repo.load(Kind.LIVE)
        assertTrue(standIn.server.requestCount > requests)
    }
}
