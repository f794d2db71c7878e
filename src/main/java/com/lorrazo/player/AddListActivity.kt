/*
 * Builds, entirely in code, a form that adds a new IPTV list or edits an existing one, either as
 * Xtream (server, user, password) or as an M3U link, and on success makes it the active list and
 * reopens MainActivity. onCreate looks up the list named by the "id" extra in Store.lists, builds
 * the views, fills them in when editing, and then calls setTab. setTab switches which input blocks
 * are visible and which tab looks selected. save checks the input for the current tab and builds a
 * PlayList. For Xtream lists only, a coroutine calls Repo.checkXtream; the list is written to
 * Store only when that call does not fail.
 */
package com.lorrazo.player

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import java.util.UUID

/** Tela de adicionar/editar lista IPTV (Xtream ou link M3U). */
class AddListActivity : Base() {
    private lateinit var name: EditText
    private lateinit var server: EditText
    private lateinit var user: EditText
    private lateinit var pass: EditText
    private lateinit var url: EditText
    private lateinit var tabX: TextView
    private lateinit var tabM: TextView
    private lateinit var xtreamBox: View
    private lateinit var m3uBox: View
    private lateinit var status: TextView
    /**
     * Holds "xtream" or "m3u"; setTab and save test only for "xtream", so any other value is
     * treated as M3U.
     */
    private var tab = "xtream"
    /**
     * Stays null when adding, and also when the "id" extra matches no stored list, so the screen
     * then behaves as "add".
     */
    private var editing: PlayList? = null

    /**
     * Every field except the password uses the URI input variation, including the list name and
     * the user field.
     */
    private fun field(hint: String, password: Boolean = false) = EditText(this).apply {
        this.hint = hint; setTextColor(C.TEXT); setHintTextColor(C.MUTED); textSize = 16f
        isSingleLine = true
        background = focusBg(this@AddListActivity, 12, C.BG)
        setPadding(dp(14), dp(10), dp(14), dp(10))
        inputType = if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
    }
    private fun labeled(label: String, f: EditText) = col().apply {
        addView(text(label, 13f, C.MUTED)); addView(f, lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4) })
    }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        setupRoot()
        val id = intent.getStringExtra("id")
        editing = id?.let { i -> Store.lists.firstOrNull { it.id == i } }

        root.addView(header(if (editing != null) "Editar lista" else "Adicionar lista"))

        val content = col().apply {
            gravity = Gravity.CENTER_HORIZONTAL

            // Abas
            val tabs = row().apply { gravity = Gravity.CENTER }
            tabX = button("Xtream (usuário e senha)", 15f) { setTab("xtream") }
            tabM = button("Link M3U", 15f) { setTab("m3u") }
            tabs.addView(tabX, lp(0, WRAP_CONTENT, 1f))
            tabs.addView(tabM, lp(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(12) })
            // In landscape the row is 62% of the screen width, e.g. 1920 px gives 1190 px; the
            // field card and the button row below use the same width.
            addView(tabs, lp(if (portrait) MATCH_PARENT else (resources.displayMetrics.widthPixels * 0.62f).toInt(), WRAP_CONTENT))

            name = field("Ex.: LJTV Principal")
            server = field("http://servidor:porta")
            user = field("usuário")
            pass = field("senha", password = true)
            url = field("http://servidor/get.php?...")

            val fields = col(16).apply { background = rounded(this@AddListActivity, C.CARD, 18) }
            // Nome + servidor (o servidor só aparece no modo Xtream)
            val xt = (if (portrait) col() else row()).apply {
                addView(labeled("Nome da lista", name), if (portrait) lp(MATCH_PARENT, WRAP_CONTENT) else lp(0, WRAP_CONTENT, 1f))
                // setTab hides this server block with INVISIBLE rather than GONE, so in landscape
                // the name field keeps half the row in M3U mode.
                xtreamBox = labeled("Servidor", server)
                addView(xtreamBox,
                    if (portrait) lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) } else lp(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(16) })
            }
            fields.addView(xt)
            val creds = row().apply {
                addView(labeled("Usuário", user), lp(0, WRAP_CONTENT, 1f))
                addView(labeled("Senha", pass), lp(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(16) })
            }
            m3uBox = labeled("Link da lista M3U", url)
            fields.addView(creds, lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })
            fields.addView(m3uBox, lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })
            addView(fields, lp(if (portrait) MATCH_PARENT else (resources.displayMetrics.widthPixels * 0.62f).toInt(), WRAP_CONTENT).apply { topMargin = dp(16) })

            status = text("", 14f, C.MUTED, gravity = Gravity.CENTER)
            addView(status, lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })

            val btns = row().apply { gravity = Gravity.CENTER }
            btns.addView(button("Cancelar") { finish() }, lp(0, WRAP_CONTENT, 1f))
            btns.addView(button("Salvar e conectar", emphasis = true) { save() },
                lp(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(16) })
            addView(btns, lp(if (portrait) MATCH_PARENT else (resources.displayMetrics.widthPixels * 0.62f).toInt(), WRAP_CONTENT).apply { topMargin = dp(10) })
        }
        root.addView(ScrollView(this).apply { isFillViewport = true; addView(content) }, lp(MATCH_PARENT, 0, 1f).apply { topMargin = dp(12) })

        // Pré-preenche ao editar
        editing?.let { e ->
            name.setText(e.name); server.setText(e.server); user.setText(e.user); pass.setText(e.pass); url.setText(e.url)
            // The stored type replaces the "xtream" default before setTab below applies it.
            tab = e.type
        }
        setTab(tab)
    }

    private fun setTab(t: String) {
        tab = t
        val x = t == "xtream"
        xtreamBox.visibility = if (x) View.VISIBLE else View.INVISIBLE
        // mostra/oculta os blocos alternados
        (m3uBox.parent as ViewGroup).getChildAt(1).visibility = if (x) View.VISIBLE else View.GONE
        m3uBox.visibility = if (!x) View.VISIBLE else View.GONE
        tabX.background = if (x) focusBg(this, 14, C.GOLD) else focusBg(this, 14)
        tabX.setTextColor(if (x) C.BG else C.TEXT)
        tabM.background = if (!x) focusBg(this, 14, C.GOLD) else focusBg(this, 14)
        tabM.setTextColor(if (!x) C.BG else C.TEXT)
    }

    private fun save() {
        // A blank name is saved as "Minha lista".
        val nm = name.text.toString().trim().ifBlank { "Minha lista" }
        var srv = server.text.toString().trim()
        if (tab == "xtream") {
            if (srv.isBlank() || user.text.isBlank() || pass.text.isBlank()) {
                status.text = "Preencha servidor, usuário e senha"; status.setTextColor(C.RED); return
            }
            if (!srv.startsWith("http")) srv = "http://$srv"
        } else if (!url.text.toString().trim().startsWith("http")) {
            status.text = "Informe um link M3U começando com http"; status.setTextColor(C.RED); return
        }
        // All five fields are stored whatever the tab, so text left in the hidden fields is saved
        // too. When editing, the old id is kept so the entry is replaced rather than duplicated.
        val list = PlayList(editing?.id ?: UUID.randomUUID().toString(), nm, tab, srv,
            user.text.toString().trim(), pass.text.toString().trim(), url.text.toString().trim())
        status.text = "Conectando..."; status.setTextColor(C.MUTED)
        // Valida o acesso e usa o retorno como validade da conta antes de ativar
        lifecycleScope.launch {
            // M3U lists skip the network check and succeed with a null result; any exception from
            // checkXtream shows its message and stops the save.
            val info = runCatching { if (tab == "xtream") Repo.checkXtream(list) else null }
            val exp = info.getOrNull()
            info.onFailure { status.text = "Não conectou: ${it.message}"; status.setTextColor(C.RED) }
            if (info.isFailure) return@launch
            // Removing the same id and then appending moves an edited list to the end of
            // Store.lists.
            Store.lists = Store.lists.filter { it.id != list.id } + list
            Store.activeId = list.id
            // For Xtream, a null result from the check is stored as "Ilimitado"; M3U lists always
            // store null.
            Store.expiry = exp ?: if (tab == "xtream") "Ilimitado" else null
            Repo.reset()
            // CLEAR_TOP with NEW_TASK brings MainActivity to the front again instead of stacking a
            // second copy above this screen.
            startActivity(Intent(this@AddListActivity, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }
    }
}
