/*
 * Robolectric tests for SettingsActivity: each card is clicked, an entry of its choice dialog is
 * picked by index, and both the card's new text and the value in Store are checked. Some choices
 * act beyond Store: the live format changes the URLs of the next Repo load, the device type
 * reopens MainActivity, and the refresh card empties Repo.items and the cache directory.
 */
package com.lorrazo.player

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppTest() {
    /** Opens the card [label], picks choice [i] and checks the card's new value. */
    private fun choose(a: SettingsActivity, label: String, i: Int, shown: String) {
        click(a, label)
        pick(i)
        shows(a, shown)
    }

    /**
     * runBlocking lets the test call Repo.categories directly to start the next load.
     */
    @Test fun liveFormatShapesTheNextLoad() = runBlocking {
        xtream()
        val a = open<SettingsActivity>()
        shows(a, "MPEG-TS (ts)")
        choose(a, "Formato do ao vivo", 0, "HLS (m3u8)")
        assertEquals("m3u8", Store.liveFormat)
        // Loading live categories again builds the item URLs with the stored format, so every live
        // URL ends in .m3u8.
        Repo.categories(Kind.LIVE)
        assertTrue(Repo.items[Kind.LIVE]!!.all { it.url!!.endsWith(".m3u8") })
    }

    @Test fun cardsShowAndChangePlayerQualitySubtitlesAndHour() {
        val a = open<SettingsActivity>()
        shows(a, "LJTV (padrão)", "Automática (pelo aparelho)", "22 px", "24 horas")
        choose(a, "Player", 1, "VLC")
        choose(a, "Qualidade inicial", 2, "Econômica (480p)")
        choose(a, "Tamanho da legenda", 0, "16 px")
        choose(a, "Formato da hora", 1, "12 horas")
        // Picks 1, 2 and 0 store "vlc", "eco" and 16, and pick 1 on the hour card turns hour24
        // off.
        assertEquals(listOf("vlc", "eco", 16, false), listOf(Store.player, Store.quality, Store.subSize, Store.hour24))
    }

    @Test fun deviceTypeRestartsTheMainScreenInThatMode() {
        val a = open<SettingsActivity>()
        shows(a, "Automático (Celular)")
        click(a, "Tipo de aparelho")
        // Pick 1 forces TV mode; the settings screen then starts MainActivity and finishes itself.
        pick(1)
        assertEquals("TV", Device.label(a))
        assertEquals(MainActivity::class.java.name, started(a).component!!.className)
        assertTrue(a.isFinishing)
        // A newly opened settings screen shows the MAC, the forced mode and the version in its
        // footer line.
        assertTrue("MAC ${Store.mac}   ·   TV   ·   LJTV Player v0.5" in texts(open<SettingsActivity>()))
    }

    @Test fun clearFavouritesAfterConfirmation() {
        Store.favorites = setOf("LIVE:101", "VOD:201")
        val a = open<SettingsActivity>()
        // The card's label counts the stored favourite keys, two here, and clearing them needs the
        // confirmation dialog.
        click(a, "2 favorito(s)")
        confirm()
        assertEquals(emptySet<String>(), Store.favorites)
        shows(a, "0 favorito(s)")
    }

    @Test fun aboutShowsTheMac() {
        val a = open<SettingsActivity>()
        click(a, "Sobre")
        assertTrue(screen(dialog().window!!.decorView).any { Store.mac in it })
    }

    @Test fun listsAndRefreshDoWhatTheMainScreensDo() = runBlocking {
        xtream()
        Repo.categories(Kind.LIVE)
        val a = open<SettingsActivity>()
        click(a, "Atualizar lista agora")
        assertEquals("Lista será recarregada", toast())
        // Refreshing must empty both the in-memory items and every file in the cache directory.
        assertTrue(Repo.items.isEmpty() && Store.cacheDir.listFiles()!!.isEmpty())
        click(a, "1 lista(s)")
        assertEquals(PlaylistActivity::class.java.name, started(a).component!!.className)
    }
}
