package com.lorrazo.player

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val ALL = "__all"
private const val FAV = "__fav"

/**
 * zap defaults to -1; only the live-channel branch of BrowseActivity.open passes the tapped
 * position.
 */
fun Base.play(url: String, title: String, zapIndex: Int = -1) {
    startActivity(Intent(this, PlayerActivity::class.java)
        .putExtra("url", url).putExtra("title", title).putExtra("zap", zapIndex))
}

/** Canais / Filmes / Séries: categorias ao lado (paisagem) ou em faixa acima (retrato) dos itens. */
class BrowseActivity : Base() {
    private lateinit var kind: Kind
    private lateinit var status: TextView
    private lateinit var catAdapter: ListAdapter<Category>
    private lateinit var itemAdapter: ListAdapter<Item>
    /**
     * catAdapter's bind compares each row's id with this value to paint the gold highlight.
     */
    private var cat = ""
    /**
     * Holds the items currently in itemAdapter, so opening a live channel can publish the same
     * list to Repo.zapList together with its index.
     */
    private var shown: List<Item> = emptyList()

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        setupRoot()
        // Kind.valueOf throws IllegalArgumentException if the extra holds a name that matches no
        // Kind constant.
        kind = Kind.valueOf(intent.getStringExtra("kind") ?: Kind.LIVE.name)
        root.addView(header(when (kind) { Kind.LIVE -> "Canais"; Kind.VOD -> "Filmes"; Kind.SERIES -> "Séries" }))

        status = text("Carregando...", 15f, color = C.MUTED, gravity = Gravity.CENTER)
        root.addView(status, lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })

        val landscape = !portrait
        // In landscape the categories form a 260dp column to the left of the items; in portrait
        // they form a horizontal strip above them.
        val body = if (landscape) row(this).apply { gravity = Gravity.TOP } else col(this)

        val catRv = RecyclerView(this)
        catRv.layoutManager = LinearLayoutManager(this,
            if (landscape) LinearLayoutManager.VERTICAL else LinearLayoutManager.HORIZONTAL, false)
        catAdapter = ListAdapter(
            listOf(),
            create = { cell(16f, bold = true, wide = landscape) },
            bind = { v, c, _ ->
                (v as TextView).text = c.name
                val sel = c.id == cat
                v.setTextColor(if (sel) C.BG else C.TEXT)
                v.background = if (sel) focusBg(12, C.GOLD) else focusBg(12)
            },
            onClick = { c, _ -> select(c.id) }
        )
        catRv.adapter = catAdapter
        body.addView(catRv, if (landscape) lp(dp(260), ViewGroup.LayoutParams.MATCH_PARENT)
            else lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val itemRv = RecyclerView(this)
        itemRv.layoutManager = LinearLayoutManager(this)
        itemAdapter = ListAdapter(
            listOf(),
            create = { cell(16f, bold = false, wide = true) },
            bind = { v, item, _ ->
                (v as TextView).text = item.name
                v.setOnLongClickListener { toggleFavorite(item); true }
            },
            onClick = { item, i -> open(item, i) }
        )
        itemRv.adapter = itemAdapter
        body.addView(itemRv, if (landscape) lp(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
            leftMargin = dp(16) } else lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply {
            topMargin = dp(10) })
        root.addView(body, lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(8) })

        lifecycleScope.launch {
            // Primeiro download da lista: mostra quantos MB já chegaram, a cada segundo.
            val meter = if (Repo.hasFull(kind) || Repo.cached(kind)) null else launch {
                while (true) {
                    status.text = "Baixando lista... %.1f MB".format(Repo.downloaded / 1048576.0)
                    delay(1000)
                }
            }
            // runCatching turns a failed load into the red status from fail instead of letting the
            // exception escape the coroutine.
            runCatching { Repo.categories(kind) }
                .also { meter?.cancel() }
                .onSuccess { cs ->
                    val all = listOf(Category(ALL, "Todos"), Category(FAV, "Favoritos")) + cs
                    catAdapter.update(all)
                    // The first entry is always ALL, so the screen opens showing every item of
                    // this kind.
                    select(all.first().id)
                }.onFailure { fail(it) }
        }
    }

    /**
     * Wide cells fill the width with 4dp vertical margins for vertical lists; narrow cells wrap
     * their content with an 8dp right gap for the horizontal strip.
     */
    private fun cell(size: Float, bold: Boolean, wide: Boolean) = text("", size, bold = bold).apply {
        isFocusable = true; isClickable = true
        background = focusBg(12); setPadding(dp(14), dp(12), dp(14), dp(12))
        layoutParams = RecyclerView.LayoutParams(
            if (wide) RecyclerView.LayoutParams.MATCH_PARENT else RecyclerView.LayoutParams.WRAP_CONTENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        ).apply { if (wide) setMargins(0, dp(4), 0, dp(4)) else setMargins(0, 0, dp(8), 0) }
    }

    private fun select(id: String) {
        cat = id
        // A full rebind is needed because both the previously selected row and the new one change
        // colour.
        catAdapter.notifyDataSetChanged()
        lifecycleScope.launch {
            runCatching {
                when (id) {
                    ALL -> Repo.items[kind].orEmpty()
                    // Keeps the items whose key, built as kind:id, is in favorites, in Repo's
                    // order.
                    FAV -> Store.favorites.let { favs -> Repo.items[kind].orEmpty().filter { it.key in favs } }
                    else -> Repo.byCategory(kind, id)
                }
            }.onSuccess { list ->
                shown = list
                itemAdapter.update(list)
                // For example, 42 items show as "42 item(ns)".
                status.text = if (list.isEmpty()) "Nenhum item nesta categoria" else "${list.size} item(ns)"
                status.setTextColor(C.MUTED)
            }.onFailure { fail(it) }
        }
    }

    private fun fail(e: Throwable) {
        status.text = "Não foi possível carregar: ${e.message}"
        status.setTextColor(C.RED)
    }

    private fun open(item: Item, index: Int) {
        when {
            // An item without a url is treated as a series and opens SeriesActivity with its id
            // and name.
            item.url == null -> startActivity(Intent(this, SeriesActivity::class.java)
                .putExtra("id", item.id).putExtra("name", item.name))
            item.kind == Kind.LIVE -> { Repo.zapList = shown; play(item.url, item.name, index) }
            else -> play(item.url, item.name)
        }
    }

    private fun toggleFavorite(item: Item) {
        val fav = item.key in Store.favorites
        // Store.favorites is reassigned with a new collection rather than changed in place.
        Store.favorites = if (fav) Store.favorites - item.key else Store.favorites + item.key
        toast(if (fav) "Removido dos favoritos" else "Adicionado aos favoritos")
        // The list is reloaded only while Favoritos is selected, so a removed item disappears at
        // once.
        if (cat == FAV) select(FAV)
    }
}
