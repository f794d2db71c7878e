/*
 * Drives AddListActivity and PlaylistActivity the way a user would: fill the edit fields, press
 * Salvar e conectar, then check what Store holds. Adding a list saves nothing when the server
 * rejects the credentials. Editing keeps the list id, and the list menu either switches the active
 * list or deletes one.
 */
package com.lorrazo.player

import android.app.Activity
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ListsTest : AppTest() {
    /** name, server, user, password, M3U link */
    private fun fields(a: Activity) = views(a.window.decorView).filterIsInstance<EditText>()

    /**
     * zip stops at the shorter side, so later fields without a value are left untouched. An empty
     * string still clears its field.
     */
    private fun fill(a: Activity, vararg values: String) = fields(a).zip(values).forEach { (f, v) -> f.setText(v) }

    @Test fun addXtreamListChecksSavesActivatesAndOpensMain() {
        val a = open<AddListActivity>()
        fill(a, "Casa", standIn.url("/").removePrefix("http://"), "demo", "demo123")
        click(a, "Salvar e conectar")
        // The screen finishes only after the server check returns, hence the wait.
        idleUntil { a.isFinishing }
        val pl = Store.lists.single()
        assertEquals(listOf("Casa", "xtream", standIn.url("/"), pl.id), listOf(pl.name, pl.type, pl.server, Store.activeId))
        assertEquals(MainActivity::class.java.name, started(a).component!!.className)
    }

    @Test fun wrongCredentialsOrEmptyFieldsSaveNothing() {
        val a = open<AddListActivity>()
        // The empty-field message is checked without any waiting, so it appears before any request
        // is made.
        click(a, "Salvar e conectar")
        assertTrue("Preencha servidor, usuário e senha" in texts(a))
        fill(a, "Casa", standIn.url("/"), "demo", "errada")
        click(a, "Salvar e conectar")
        shows(a, "Não conectou: Usuário ou senha incorretos")
        assertEquals(emptyList<PlayList>(), Store.lists)
    }

    @Test fun addM3uListRefusesALinkWithoutHttp() {
        val a = open<AddListActivity>()
        // This switches the form to M3U mode, where the link goes into the fifth field.
        click(a, "Link M3U")
        fill(a, "Filmes", "", "", "", "ftp://servidor/lista.m3u")
        click(a, "Salvar e conectar")
        assertTrue("Informe um link M3U começando com http" in texts(a))
        val link = standIn.url("/get.php?username=demo&password=demo123")
        fill(a, "Filmes", "", "", "", link)
        click(a, "Salvar e conectar")
        idleUntil { a.isFinishing }
        assertEquals(listOf("m3u", link), Store.lists.single().let { listOf(it.type, it.url) })
        // Adding an M3U list leaves Store.expiry unset.
        assertNull(Store.expiry)
    }

    @Test fun editingFillsTheFieldsAndKeepsTheId() {
        xtream()
        val a = open<AddListActivity>("id" to "x1")
        assertEquals("Editar lista", texts(a)[0])
        // When editing, the form is pre-filled from the stored list.
        assertEquals(listOf("Teste", standIn.url("/"), "demo", "demo123"), fields(a).take(4).map { it.text.toString() })
        fields(a)[0].setText("Sala")
        click(a, "Salvar e conectar")
        idleUntil { a.isFinishing }
        assertEquals(listOf("x1" to "Sala"), Store.lists.map { it.id to it.name })
    }

    @Test fun conectarSwitchesTheActiveList() {
        xtream(); m3u()
        Store.expiry = "Ilimitado"
        val a = open<PlaylistActivity>()
        // The active list, the M3U one added last, is marked Conectada.
        shows(a, "Xtream", "M3U  ·  ● Conectada")
        click(a, "Teste")
        // Item 0 of the list menu connects to that list and clears the previous account's expiry.
        pick(0)
        assertEquals("x1", Store.activeId)
        assertNull(Store.expiry)
        assertTrue(a.isFinishing)
    }

    @Test fun excluirRemovesTheActiveListAndBackThenLeaves() {
        xtream()
        val a = open<PlaylistActivity>()
        click(a, "Teste")
        // Item 2 of the menu deletes the list, which opens a confirmation dialog.
        pick(2)
        confirm()
        assertEquals(emptyList<PlayList>(), Store.lists)
        // Deleting the active list also clears activeId.
        assertNull(Store.activeId)
        gone(a, "Teste")
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
