/*
 * Robolectric tests for PlayerActivity, each opened through play, which passes url, title and zap
 * to open. Results are read from the activity's Media3 player: the URI of the current media item,
 * playWhenReady and the track selection parameters. Settings in Store and the zap list in Repo are
 * set before play, so that the activity opened next sees them. The VLC test registers VLC's
 * activity with Robolectric's package manager between two plays, which switches the activity from
 * its own player to handing off.
 */
package com.lorrazo.player

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlayerTest : AppTest() {
    /**
     * zap defaults to -1 unless a test passes a position in Repo.zapList; the zapping test passes
     * 2, the index of "103" in its three-item list.
     */
    private fun play(url: String, title: String, zap: Int = -1) =
        open<PlayerActivity>("url" to url, "title" to title, "zap" to zap)

    /**
     * Each !! makes the test fail at once when there is no player, no current media item or no
     * local configuration.
     */
    private fun PlayerActivity.url() = player!!.currentMediaItem!!.localConfiguration!!.uri.toString()

    @Test fun internalPlayerPlaysTheUrlWithItsTitleAndUserAgent() {
        val url = standIn.url("/live/demo/demo123/101.ts")
        val a = play(url, "Jornal 24h")
        assertEquals(url, a.url())
        assertTrue(a.player!!.playWhenReady)
        assertTrue("Jornal 24h" in texts(a))
        // Waits until standIn's MockWebServer has recorded a request, so takeRequest below returns
        // the player's first request instead of blocking.
        idleUntil { standIn.server.requestCount > 0 }
        assertEquals(UA, standIn.server.takeRequest().getHeader("User-Agent"))
    }

    @Test fun playbackErrorShowsAndTheScreenStays() {
        // StandIn's dispatch has no case for "/nada.ts" and answers 404, so the player must report
        // an error.
        val a = play(standIn.url("/nada.ts"), "Jornal 24h")
        idleUntil { texts(a).any { it.startsWith("Erro:") } }
        assertFalse(a.isFinishing)
    }

    @Test fun vlcPlaysWhenInstalledElseTheInternalPlayer() {
        Store.player = "vlc"
        val url = standIn.url("/live/demo/demo123/101.ts")
        // No activity handles the VLC intent yet, so the activity toasts and falls back to its own
        // player.
        val fallback = play(url, "Jornal 24h")
        assertEquals("VLC não está instalado; usando o player do LJTV", toast())
        assertEquals(url, fallback.url())

        // Registering VLC's StartActivity with a VIEW filter for http video lets the second play
        // resolve VLC and hand the stream over.
        val vlc = ComponentName("org.videolan.vlc", "org.videolan.vlc.StartActivity")
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(vlc)
        pm.addIntentFilterForActivity(vlc, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataType("video/*")
        })
        val a = play(url, "Jornal 24h")
        val i = started(a)
        assertEquals(listOf("org.videolan.vlc", url, "Jornal 24h"), listOf(i.`package`, i.dataString, i.getStringExtra("title")))
        assertTrue(a.isFinishing)
        assertNull(a.player)
    }

    @Test fun qualityEcoCapsAt480pAndMaxForcesTheHighestBitrate() {
        val url = standIn.url("/a.ts")
        // Media3 leaves maxVideoHeight at Int.MAX_VALUE when nothing caps it, which is what the
        // default quality gives; each play reads Store.quality when its activity opens.
        assertEquals(Int.MAX_VALUE, play(url, "x").player!!.trackSelectionParameters.maxVideoHeight)
        Store.quality = "eco"
        assertEquals(480, play(url, "x").player!!.trackSelectionParameters.maxVideoHeight)
        Store.quality = "max"
        assertTrue(play(url, "x").player!!.trackSelectionParameters.forceHighestSupportedBitrate)
    }

    @Test fun zappingWrapsAtBothEnds() {
        Repo.zapList = listOf("101", "102", "103").map {
            Item(it, "Canal $it", null, "1", Kind.LIVE, standIn.url("/live/$it.ts"))
        }
        // Starting at index 2, DPAD_DOWN steps past the last item to 101, then CHANNEL_UP steps
        // back before the first to 103, covering the wrap at both ends.
        val a = play(standIn.url("/live/103.ts"), "Canal 103", 2)
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(standIn.url("/live/101.ts"), a.url())
        assertTrue("Canal 101" in texts(a))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
        assertEquals(standIn.url("/live/103.ts"), a.url())
        assertNotNull(a.player)
    }
}
