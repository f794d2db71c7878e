/*
 * Robolectric tests for the update check, which reads /update.json from standIn with its
 * versionCode, versionName and APK link. A newer version opens a dialog, and confirming it starts
 * an ACTION_VIEW intent for the APK. The same version or a failed request gives a toast only when
 * the check comes from the Atualizar aplicativo card.
 */
package com.lorrazo.player

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class UpdaterTest : AppTest() {
    @Test fun newerVersionOffersTheApk() {
        standIn.versionCode = 6
        val a = open<SettingsActivity>()
        click(a, "Atualizar aplicativo")
        idleUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals("Nova versão 0.6", (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)
            ?.let { screen(it.window!!.decorView).first() })
        confirm()
        val i = started(a)
        assertEquals(listOf(Intent.ACTION_VIEW, standIn.url("/ljtv.apk")), listOf(i.action, i.dataString))
    }

    @Test fun sameVersionToastsOnTheManualCheckOnly() {
        xtream()
        open<MainActivity>()
        // Waits until standIn has seen at least two requests and lets the app settle; a check the
        // user did not start must leave neither a toast nor a dialog.
        idleUntil { standIn.server.requestCount >= 2 }
        settle()
        assertNull(toast())
        assertNull(ShadowDialog.getLatestDialog())
        click(open<SettingsActivity>(), "Atualizar aplicativo")
        idleUntil { toast() == "Você já tem a versão mais recente (v0.5)" }
    }

    @Test fun unreachableAddressToastsTheFailureOnTheManualCheck() {
        Updater.url = deadUrl()
        click(open<SettingsActivity>(), "Atualizar aplicativo")
        idleUntil { toast()?.startsWith("Não foi possível verificar atualização:") == true }
        assertTrue(ShadowDialog.getLatestDialog() == null)
    }
}
