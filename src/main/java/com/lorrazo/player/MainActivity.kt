/*
 * Builds the home screen in code. It has a top bar with the clock, the date and a pill for the
 * active list, three category tiles, a row of secondary buttons and a footer. build() recreates
 * the whole tree on create and on every configuration change, choosing a stacked portrait layout
 * or a side-by-side landscape one, and reassigns the clock, date and expiry views each time.
 * onResume sends the user to PlaylistActivity when Store has no active list. Otherwise it
 * refreshes the pill, loads Xtream data for Xtream lists and starts a self-rescheduling clock tick
 * that onPause removes.
 */
package com.lorrazo.player

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** Tela inicial: 3 categorias (Canais / Filmes / Séries) + acesso às listas. */
class MainActivity : Base() {

    /**
     * Bound to the main looper, so the tick runs on the UI thread and may write to the TextViews.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * These views are reassigned by every build(), so after a rotation they point at the new
     * views. Because onCreate runs build() before onResume, refreshTop and the tick always find
     * them initialized.
     */
    private lateinit var clock: TextView
    private lateinit var date: TextView
    private lateinit var expiry: TextView

    /**
     * Each run reposts itself 20000 ms later, so the minute shown can lag the real time by up to
     * 20 seconds.
     */
    private val tick = object : Runnable {
        override fun run() { updateClock(); handler.postDelayed(this, 20000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        build()
    }

    // Reconstrói o layout ao girar o aparelho.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The rebuilt clock and date start with empty text, and build() does not call updateClock,
        // so they stay blank until the next tick, which can be up to 20 seconds later.
        build()
    }

    private fun build() {
        setupRoot()
        val ctx: Context = this
        val isPortrait = portrait

        // Created empty; updateClock fills them.
        clock = ctx.text("", if (tv) 26f else 20f, bold = true)
        date = ctx.text("", 13f, C.MUTED)
        // Pílula de vencimento/validade da lista ativa.
        expiry = ctx.text("", 13f, C.GOLD, bold = true, gravity = Gravity.CENTER).apply {
            background = rounded(ctx, Color.parseColor("#2A2310"), 999)
            setPadding(dp(ctx, 14), dp(ctx, 6), dp(ctx, 14), dp(ctx, 6))
        }

        // Marca (logo + nome)
        val brand = row(ctx).apply {
            gravity = Gravity.CENTER
            addView(ImageView(context).apply { setImageResource(R.drawable.logo) },
                lp(dp(ctx, if (tv) 44 else 36), dp(ctx, if (tv) 44 else 36)))
            addView(ctx.text("LJTV", if (tv) 26f else 22f, bold = true).apply { letterSpacing = 0.12f },
                lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(ctx, 10) })
        }

        if (isPortrait) {
            // Celular/vertical: hora + data e marca em cima; validade abaixo, centralizada.
            val topRow = row(ctx).apply {
                addView(ctx.col().apply {
                    addView(clock)
                    addView(date)
                }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(brand, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                addView(View(ctx), lp(0, 1, 1f)) // espelho invisível: mantém a marca centralizada
            }
            root.addView(topRow)
            root.addView(FrameLayout(ctx).apply {
                addView(expiry, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 10) })
        } else {
            // TV/landscape: hora+data à esquerda, marca ao centro, validade à direita.
            val topRow = row(ctx).apply {
                addView(ctx.col().apply { addView(clock); addView(date) }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // All three children have width 0 and weight 1, so the row splits into equal
                // thirds, and the brand's CENTER gravity centers it inside the middle third.
                addView(brand, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(FrameLayout(ctx).apply {
                    addView(expiry, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
                }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            root.addView(topRow)
        }

        // ===== bloco central: 3 categorias =====
        val center = ctx.col().apply { gravity = Gravity.CENTER }
        // Portrait: faixas empilhadas. Landscape: colunas lado a lado, com altura limitada.
        val cats = if (isPortrait) ctx.col() else row(ctx)
        val metrics = resources.displayMetrics
        // Altura do tile: fixa no portrait; no landscape, 30% da altura da tela entre 110 e 220 dp.
        val tileH = if (isPortrait) dp(ctx, 104) else (metrics.heightPixels * 0.3f).toInt().coerceIn(dp(ctx, 110), dp(ctx, 220))

        val specs = listOf(
            Triple("Canais", "TV ao vivo", R.drawable.ic_live) to Kind.LIVE,
            Triple("Filmes", "Catálogo de filmes", R.drawable.ic_movie) to Kind.VOD,
            Triple("Séries", "Temporadas e episódios", R.drawable.ic_series) to Kind.SERIES
        )
        // The pair is destructured: t holds the title, subtitle and icon resource, and kind is the
        // Kind sent to BrowseActivity.
        specs.forEachIndexed { i, (t, kind) ->
            val tile = buildTile(this, isPortrait, t.first, t.second, t.third, kind)
            if (isPortrait) {
                cats.addView(tile, lp(ViewGroup.LayoutParams.MATCH_PARENT, tileH).apply { if (i > 0) topMargin = dp(ctx, 12) })
            } else {
                // landscape: lado a lado, mesma largura
                cats.addView(tile, lp(0, tileH, 1f).apply { if (i > 0) leftMargin = dp(ctx, if (tv) 24 else 14) })
            }
            // foca o primeiro card de categoria
            if (i == 0) tile.post { tile.requestFocus() }
        }
        center.addView(cats, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Linha de apoio (Minhas listas / Configurações / Atualizar)
        val icSz = if (isPortrait) 13f else 16f
        val secondary = row(ctx).apply {
            listOf(
                ctx.iconButton("Minhas listas", R.drawable.ic_list, icSz, isPortrait) {
                    startActivity(Intent(this@MainActivity, PlaylistActivity::class.java))
                },
                ctx.iconButton("Configurações", R.drawable.ic_settings, icSz, isPortrait) {
                    startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
                },
                ctx.iconButton("Atualizar", R.drawable.ic_refresh, icSz, isPortrait) {
                    // This handler only calls Repo.reset() and shows the toast; the toast
                    // describes the new download as happening later, when a category is opened.
                    Repo.reset()
                    toast("Pronto. A lista será baixada de novo ao abrir Canais, Filmes ou Séries.")
                }
            ).forEachIndexed { i, b -> addView(b, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                if (i > 0) leftMargin = dp(ctx, if (tv) 24 else 12)
            }) }
        }
        // Portrait: sem recuo lateral; landscape: recuo de 8% da largura em cada lado.
        // Example: a width of 1920 px gives a 153 px margin on each side.
        val inset = if (isPortrait) 0 else (metrics.widthPixels * 0.08f).toInt()
        center.addView(secondary, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, if (isPortrait) 16 else 22); leftMargin = inset; rightMargin = inset })

        // Height 0 with weight 1 lets the center block fill all space left between the top bar and
        // the footer.
        root.addView(center, lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        root.addView(footer())

        // Fills the freshly created expiry pill; without this call it would stay empty after a
        // rotation until the next onResume.
        refreshTop()
    }

    private fun buildTile(ctx: Context, portrait: Boolean, title: String, sub: String, iconRes: Int, kind: Kind): LinearLayout {
        return LinearLayout(ctx).apply {
            // Portrait tiles put the icon to the left of the text column; landscape tiles stack
            // the icon above it.
            orientation = if (portrait) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            isFocusable = true; isClickable = true
            background = ctx.focusBg(20)
            addView(icon(ctx, iconRes, C.GOLD, if (portrait) 40 else if (tv) 56 else 46))
            addView(ctx.col().apply {
                gravity = if (portrait) Gravity.START else Gravity.CENTER_HORIZONTAL
                addView(ctx.text(title, if (tv) 24f else 20f, bold = true, gravity = if (portrait) Gravity.START else Gravity.CENTER))
                addView(ctx.text(sub, 13f, C.MUTED, gravity = if (portrait) Gravity.START else Gravity.CENTER))
            }, LinearLayout.LayoutParams(if (portrait) 0 else ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, if (portrait) 1f else 0f).apply {
                if (portrait) leftMargin = dp(ctx, 18) else topMargin = dp(ctx, 12)
            })
            if (portrait) setPadding(dp(ctx, 24), 0, dp(ctx, 24), 0)
            // The Kind travels as its name string under the extra "kind".
            setOnClickListener { startActivity(Intent(ctx, BrowseActivity::class.java).putExtra("kind", kind.name)) }
            focusZoom(this, if (tv) 1.06f else 1.02f)
        }
    }

    override fun onResume() {
        super.onResume()
        val active = Store.active
        // Without an active list this starts PlaylistActivity and returns early, so the clock
        // tick, the Xtream load and the update check are all skipped. This activity is not
        // finished.
        if (active == null) {
            startActivity(Intent(this, PlaylistActivity::class.java))
            return
        }
        // Writes activeId only when it differs from the active list's id.
        if (Store.activeId != active.id) Store.activeId = active.id
        refreshTop()
        // Only lists of type "xtream" trigger loadXtream. It runs in lifecycleScope, so it is
        // cancelled when the activity is destroyed.
        if (active.type == "xtream") lifecycleScope.launch { loadXtream(active, this@MainActivity) }
        // Removing before posting keeps a single tick chain, even when onResume runs twice without
        // an onPause in between. The immediate post also fills the clock right away.
        handler.removeCallbacks(tick); handler.post(tick)
        Updater.check(this, lifecycleScope, true)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(tick)
    }

    /** Atualiza a pílula de validade/lista. */
    fun refreshTop() {
        val active = Store.active
        // The branches are checked in order. A null list gives an empty string, which hides the
        // pill. The literal "Ilimitado" gives "sem vencimento", and any other non-null expiry is
        // shown as the validity date. An m3u list without an expiry gets "lista M3U", and anything
        // else shows only the name. For example, an m3u list named "Casa" with a null expiry shows
        // "Casa · lista M3U".
        val text = when {
            active == null -> ""
            Store.expiry == "Ilimitado" -> "${active.name} · sem vencimento"
            Store.expiry != null -> "${active.name} · válido até ${Store.expiry}"
            active.type == "m3u" -> "${active.name} · lista M3U"
            else -> active.name
        }
        expiry.text = text
        // GONE rather than INVISIBLE, so an empty pill takes no space in either layout.
        expiry.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun updateClock() {
        // The locale is fixed to pt-BR, so the weekday and the AM/PM marker are formatted that way
        // whatever the device language.
        val loc = Locale("pt", "BR")
        // Store.hour24 chooses between the 24-hour pattern and the 12-hour pattern with a marker.
        val fmt = if (Store.hour24) "HH:mm" else "hh:mm a"
        clock.text = SimpleDateFormat(fmt, loc).format(Date())
        // Only the first character is uppercased, which is the start of the weekday name.
        date.text = SimpleDateFormat("EEEE, dd/MM", loc).format(Date()).replaceFirstChar { it.uppercase() }
    }
}
