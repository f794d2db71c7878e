/*
 * Checks the main screen: the account pill with its expiry, the redirect when no list exists, and
 * the tiles and buttons that start other screens. It also covers the Atualizar action that drops
 * cached data, the clock format, the footer, and rotation handling. The account data comes from
 * standIn.account, which a test can change before opening the screen.
 */
package com.lorrazo.player

import android.content.res.Configuration
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class MainScreenTest : AppTest() {
    @Test fun expiryDateShowsInThePill() {
        xtream()
        // The expected text formats a fixed millisecond value with the dd/MM/yyyy pattern the pill
        // is expected to use.
        shows(open<MainActivity>(), "Teste · válido até " + SimpleDateFormat("dd/MM/yyyy").format(Date(1893456000000)))
    }

    @Test fun accountWithoutExpiryShowsSemVencimento() {
        xtream()
        standIn.account.remove("exp_date")
        shows(open<MainActivity>(), "Teste · sem vencimento")
        // An account without exp_date is saved as the string Ilimitado.
        assertEquals("Ilimitado", Store.expiry)
    }

    @Test fun unreachableServerLeavesThePill() {
        xtream(deadUrl())
        // A previously saved expiry must survive a server that cannot be reached.
        Store.expiry = "10/10/2030"
        val a = open<MainActivity>()
        // settle gives the failed request time to return before the pill is read.
        settle()
        assertTrue("Teste · válido até 10/10/2030" in texts(a))
    }

    @Test fun withNoListItOpensMinhasListas() {
        // With no list stored, the main screen starts PlaylistActivity immediately.
        assertEquals(PlaylistActivity::class.java.name, started(open<MainActivity>()).component!!.className)
    }

    @Test fun tilesAndButtonsOpenTheirScreens() {
        xtream()
        val a = open<MainActivity>()
        for ((label, kind) in listOf("Canais" to "LIVE", "Filmes" to "VOD", "Séries" to "SERIES")) {
            click(a, label)
            // started consumes the next started intent, so each loop turn sees only its own tile's
            // intent.
            val i = started(a)
            assertEquals(listOf(BrowseActivity::class.java.name, kind), listOf(i.component!!.className, i.getStringExtra("kind")))
        }
        click(a, "Minhas listas")
        assertEquals(PlaylistActivity::class.java.name, started(a).component!!.className)
        click(a, "Configurações")
        assertEquals(SettingsActivity::class.java.name, started(a).component!!.className)
    }

    @Test fun atualizarDropsTheCachedLists() {
        xtream()
        runBlocking { Repo.categories(Kind.LIVE) }
        val a = open<MainActivity>()
        click(a, "Atualizar")
        assertEquals("Pronto. A lista será baixada de novo ao abrir Canais, Filmes ou Séries.", toast())
        // Atualizar empties both in-memory maps and also deletes the disk cache.
        assertTrue(Repo.cats.isEmpty() && Repo.items.isEmpty())
        assertEquals(0, Store.cacheDir.listFiles()!!.size)
    }

    @Test fun clockFollowsHour24() {
        xtream()
        // The first text is the clock. In 24-hour mode it shows two digits, a colon and two
        // digits, with no suffix.
        assertTrue(texts(open<MainActivity>())[0].matches(Regex("\\d\\d:\\d\\d")))
        Store.hour24 = false
        // In 12-hour mode a non-space marker follows the time, whatever text the locale prints.
        assertTrue(texts(open<MainActivity>())[0].matches(Regex("\\d\\d:\\d\\d \\S+")))
    }

    @Test fun footerShowsMacDeviceAndVersion() {
        xtream()
        // The label is Celular because deviceMode defaults to "auto" and the test device is not
        // detected as a TV.
        assertTrue("MAC ${Store.mac}   ·   Celular   ·   LJTV Player v0.5" in texts(open<MainActivity>()))
    }

    @Test fun rotationRebuildsTheLayout() {
        xtream()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The tile is the layout two levels above the Canais label.
        fun tile() = find(c.get().window.decorView, "Canais")!!.parent.parent as LinearLayout
        assertEquals(LinearLayout.HORIZONTAL, tile().orientation)
        val before = c.get()
        // +land switches the test configuration to landscape.
        RuntimeEnvironment.setQualifiers("+land")
        c.configurationChange(Configuration(c.get().resources.configuration))
        // The activity handles the configuration change itself, so the same instance stays alive.
        assertSame("rebuilt in place, not recreated", before, c.get())
        assertEquals(LinearLayout.VERTICAL, tile().orientation)
        // Rebuilding replaces the old views instead of adding a second set, so Canais appears only
        // once.
        assertEquals(1, texts(c.get()).count { it == "Canais" })
    }
}
