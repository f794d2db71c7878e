/*
 * Shows the episodes of one series, passed in the intent extras "id" and "name", with a season
 * list beside the episodes in landscape or above them in portrait. onCreate builds both lists
 * empty, then one coroutine fetches all episodes into all. Choosing a season filters that list in
 * memory with no new request. Tapping an episode plays its URL with a title made from the series
 * name, season and episode number.
 */
package com.lorrazo.player

import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

class SeriesActivity : Base() {
    private lateinit var status: TextView
    private lateinit var seasonAdapter: ListAdapter<String>
    private lateinit var epAdapter: ListAdapter<Episode>
    /**
     * Holds every episode in the order returned by Repo.episodes, that is, by season and then by
     * episode number.
     */
    private var all: List<Episode> = emptyList()
    /**
     * The selected season key, compared in bind to highlight its chip.
     */
    private var season = ""

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        setupRoot()
        val name = intent.getStringExtra("name") ?: ""
        root.addView(header(name))

        status = text("Carregando episódios...", 15f, color = C.MUTED, gravity = Gravity.CENTER)
        root.addView(status, lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })

        val landscape = !portrait
        // In landscape the season column sits beside the episodes, and in portrait a season strip
        // sits above them.
        val body = if (landscape) row(this).apply { gravity = Gravity.TOP } else col(this)

        val seasonsRv = RecyclerView(this)
        seasonsRv.layoutManager = LinearLayoutManager(this,
            if (landscape) LinearLayoutManager.VERTICAL else LinearLayoutManager.HORIZONTAL, false)
        // A season click sets season, redraws every chip so that only the new one is highlighted,
        // and shows only that season's episodes taken from all.
        seasonAdapter = ListAdapter<String>(
            listOf(),
            create = {
                text("", 16f, bold = true).apply {
                    isFocusable = true; isClickable = true
                    background = focusBg(12); setPadding(dp(14), dp(12), dp(14), dp(12))
                    layoutParams = RecyclerView.LayoutParams(
                        if (landscape) RecyclerView.LayoutParams.MATCH_PARENT
                        else RecyclerView.LayoutParams.WRAP_CONTENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT
                    ).apply {
                        if (landscape) setMargins(0, dp(4), 0, dp(4)) else setMargins(0, 0, dp(8), 0)
                    }
                }
            },
            bind = { v, item, _ ->
                (v as TextView).text = "Temporada $item"
                val sel = item == season
                v.setTextColor(if (sel) C.BG else C.TEXT)
                v.background = if (sel) focusBg(12, C.GOLD) else focusBg(12)
            },
            onClick = { item, _ -> season = item; seasonAdapter.notifyDataSetChanged()
                epAdapter.update(all.filter { it.season == item }) }
        )
        seasonsRv.adapter = seasonAdapter
        // The season column has a fixed width in landscape and wraps its height in portrait.
        body.addView(seasonsRv, if (landscape) lp(dp(220), ViewGroup.LayoutParams.MATCH_PARENT)
            else lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val epRv = RecyclerView(this)
        epRv.layoutManager = LinearLayoutManager(this)
        // Rows read "E<num> — <title>", and a click plays the episode with a title such as "Name ·
        // T1 E3".
        epAdapter = ListAdapter<Episode>(
            listOf(),
            create = {
                text("", 16f).apply {
                    isFocusable = true; isClickable = true
                    background = focusBg(12); setPadding(dp(14), dp(12), dp(14), dp(12))
                    layoutParams = RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT
                    ).apply { setMargins(0, dp(4), 0, dp(4)) }
                }
            },
            bind = { v, e, _ -> (v as TextView).text = "E${e.num} — ${e.title}" },
            onClick = { e, _ -> play(e.url, "$name · T${e.season} E${e.num}") }
        )
        epRv.adapter = epAdapter
        // The episode list takes the remaining width in landscape, or the remaining height in
        // portrait.
        body.addView(epRv, if (landscape) lp(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
            leftMargin = dp(16) } else lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply {
            topMargin = dp(10) })

        root.addView(body, lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(8) })

        // lifecycleScope cancels the load if the activity is destroyed.
        lifecycleScope.launch {
            runCatching {
                // A missing "id" extra throws here and is shown through onFailure.
                Repo.episodes(intent.getStringExtra("id")!!)
            }.onSuccess { eps ->
                all = eps
                // With no episodes, only the message is shown and no season is selected.
                if (eps.isEmpty()) { status.text = "Esta série ainda não tem episódios na lista"; return@onSuccess }
                // distinct keeps the first-seen order, which follows the sorted episodes, so the
                // first season in that order is selected.
                val seasons = eps.map { it.season }.distinct()
                season = seasons.first()
                seasonAdapter.update(seasons)
                epAdapter.update(eps.filter { it.season == season })
                status.text = "${eps.size} episódios · ${seasons.size} temporada(s)"
            }.onFailure { status.text = "Não foi possível carregar: ${it.message}"; status.setTextColor(C.RED) }
        }
    }
}
