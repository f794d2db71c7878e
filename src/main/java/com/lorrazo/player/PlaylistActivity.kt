/*
 * Shows the saved playlists as a grid of cards with an extra "add" card at the end, and lets the
 * user connect, edit or delete each list. The adapter starts empty in onCreate and is filled in
 * onResume, so lists saved on the add or edit screen appear on return. A null entry at the end of
 * the data stands for the add card. Connecting a list, or deleting the active one, calls
 * Repo.reset so that content from the previous list is not shown again.
 */
package com.lorrazo.player

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class PlaylistActivity : Base() {
    private lateinit var adapter: ListAdapter<PlayList?>

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        setupRoot()
        root.addView(header("Minhas listas"))
        val rv = RecyclerView(this)
        // One column in portrait and three otherwise.
        rv.layoutManager = GridLayoutManager(this, if (portrait) 1 else 3)
        adapter = ListAdapter<PlayList?>(
            listOf(),
            create = {
                col(this@PlaylistActivity, 16).apply {
                    isFocusable = true; isClickable = true
                    background = focusBg(18); gravity = Gravity.CENTER
                    layoutParams = RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT, dp(130)
                    ).apply { setMargins(dp(10), dp(10), dp(10), dp(10)) }
                    // The two text views get the fixed ids 1 and 2 so that bind can find them with
                    // findViewById on recycled views.
                    addView(text("", 19f, bold = true, gravity = Gravity.CENTER).apply { id = 1 })
                    addView(text("", 13f, color = C.MUTED, gravity = Gravity.CENTER).apply { id = 2 })
                }
            },
            bind = { v, p, _ ->
                val t = v.findViewById<TextView>(1)
                val sub = v.findViewById<TextView>(2)
                // O item nulo no fim da lista é o cartão "Adicionar lista"
                if (p == null) {
                    t.text = "+  Adicionar lista"; t.setTextColor(C.GOLD)
                    sub.text = "Xtream ou M3U"
                } else {
                    t.text = p.name; t.setTextColor(C.TEXT)
                    // A card is marked connected only when its id equals the active list's id, so
                    // with no active list no card is marked.
                    val active = p.id == Store.active?.id
                    sub.text = (if (p.type == "xtream") "Xtream" else "M3U") +
                        if (active) "  ·  ● Conectada" else ""
                    sub.setTextColor(if (active) C.GREEN else C.MUTED)
                }
            },
            onClick = { p, _ -> if (p == null) openAdd(null) else actions(p) }
        )
        rv.adapter = adapter
        root.addView(rv, lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply {
            topMargin = dp(16)
        })
        root.addView(text("Seu aparelho: MAC ${Store.mac}", 14f, color = C.MUTED, gravity = Gravity.CENTER))
    }

    override fun onResume() {
        super.onResume()
        // The grid is rebuilt on every resume from the stored lists, with null appended last so
        // the add card always closes the grid and its click goes to openAdd(null).
        adapter.update(Store.lists + listOf<PlayList?>(null))
    }

    /**
     * A null id opens the add screen empty, and a list id under the "id" extra opens it for
     * editing.
     */
    private fun openAdd(id: String?) =
        startActivity(Intent(this, AddListActivity::class.java).putExtra("id", id))

    private fun actions(p: PlayList) {
        AlertDialog.Builder(this).setTitle(p.name)
            .setItems(arrayOf("Conectar", "Editar", "Excluir")) { _, which ->
                when (which) {
                    0 -> {
                        // Clearing expiry and resetting the repository before finishing means the
                        // next screen loads the new list's content and account data from scratch.
                        Store.activeId = p.id; Store.expiry = null
                        Repo.reset(); finish()
                    }
                    1 -> openAdd(p.id)
                    2 -> AlertDialog.Builder(this).setTitle("Excluir \"${p.name}\"?")
                        .setPositiveButton("Excluir") { _, _ ->
                            Store.lists = Store.lists.filter { it.id != p.id }
                            // The loaded content is reset only when the deleted list was the
                            // active one, so deleting any other list keeps what is loaded.
                            if (Store.activeId == p.id) { Store.activeId = null; Repo.reset() }
                            // Redraws the grid in place with the same trailing null add card.
                            adapter.update(Store.lists + listOf<PlayList?>(null))
                        }
                        .setNegativeButton("Cancelar", null).show()
                }
            }
            .setNegativeButton("Fechar", null).show()
    }

    override fun onBackPressed() {
        // Sem nenhuma lista, voltar sai do app.
        if (Store.lists.isEmpty()) finishAffinity() else super.onBackPressed()
    }
}
