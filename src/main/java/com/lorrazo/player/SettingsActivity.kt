package com.lorrazo.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Settings screen laid out as a grid of option tiles; each tile shows a fixed label and a live
 * value, and a click opens a picker or dialog that writes to Store.
 */
class SettingsActivity : Base() {

    /**
     * Assigned during the RecyclerView setup in onCreate; the picker callbacks and onResume
     * refresh every tile through this field.
     */
    private lateinit var adapter: ListAdapter<Opt>

    /**
     * Shows a single-choice dialog with current preselected; a tap runs pick with the chosen
     * index, closes the dialog and rebinds all tiles so each value lambda is read again. A current
     * of -1 leaves no item checked.
     */
    private fun choose(title: String, labels: Array<String>, current: Int, pick: (Int) -> Unit) {
        AlertDialog.Builder(this).setTitle(title)
            .setSingleChoiceItems(labels, current) { d, i -> pick(i); d.dismiss(); adapter.notifyDataSetChanged() }
            .setNegativeButton("Fechar", null).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupRoot()
        root.addView(header("Configurações"))

        val playerLabels = arrayOf("LJTV (padrão)", "VLC", "MX Player")
        val playerKeys = arrayOf("interno", "vlc", "mx")
        // Even sizes from 16 to 40 inclusive, thirteen entries: 16, 18, …, 40.
        val subSizes = (16..40 step 2).toList()

        // Each Opt holds a value lambda rather than a string, so bind recomputes the shown text
        // from Store whenever the adapter is notified.
        val opts = listOf(
            Opt("Minhas listas", { "${Store.lists.size} lista(s)" }) {
                startActivity(Intent(this, PlaylistActivity::class.java))
            },
            Opt("Atualizar lista agora", { "Recarrega canais e filmes" }) {
                Repo.reset(); toast("Lista será recarregada")
            },
            Opt("Formato do ao vivo", { if (Store.liveFormat == "m3u8") "HLS (m3u8)" else "MPEG-TS (ts)" }) {
                choose("Formato do ao vivo", arrayOf("HLS (m3u8)", "MPEG-TS (ts)"), if (Store.liveFormat == "m3u8") 0 else 1) {
                    // Changing the live format also resets Repo, so the lists are loaded again
                    // with the new format.
                    Store.liveFormat = if (it == 0) "m3u8" else "ts"; Repo.reset()
                }
            },
            Opt("Player", { playerLabels[playerKeys.indexOf(Store.player).coerceAtLeast(0)] }) {
                choose("Player", playerLabels, playerKeys.indexOf(Store.player)) { Store.player = playerKeys[it] }
            },
            Opt("Qualidade inicial", {
                // The label index follows the key's position in the parallel key array, so an
                // unmatched quality key shows the first label.
                arrayOf("Automática (pelo aparelho)", "Máxima", "Econômica (480p)")[
                    arrayOf("auto", "max", "eco").indexOf(Store.quality).coerceAtLeast(0)]
            }) {
                choose("Qualidade inicial", arrayOf("Automática (pelo aparelho)", "Máxima", "Econômica (480p)"),
                    arrayOf("auto", "max", "eco").indexOf(Store.quality)) {
                    Store.quality = arrayOf("auto", "max", "eco")[it]
                }
            },
            Opt("Tipo de aparelho", {
                when (Store.deviceMode) {
                    "tv" -> "TV"; "mobile" -> "Celular/Tablet"
                    else -> "Automático (${if (Device.detectedTv(this)) "TV" else "Celular"})"
                }
            }) {
                choose("Tipo de aparelho", arrayOf("Automático (detecta sozinho)", "TV", "Celular/Tablet"),
                    arrayOf("auto", "tv", "mobile").indexOf(Store.deviceMode)) {
                    Store.deviceMode = arrayOf("auto", "tv", "mobile")[it]
                    // Restart from the main screen so the new layout mode takes effect
                    startActivity(Intent(this, MainActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
                    // Finishing here removes the settings screen after MainActivity is relaunched
                    // with CLEAR_TOP.
                    finish()
                }
            },
            Opt("Tamanho da legenda", { "${Store.subSize} px" }) {
                // If Store.subSize is odd or outside 16..40, indexOf gives -1 and no size is
                // checked; picking index 3 stores 22.
                choose("Tamanho da legenda", subSizes.map { "$it px" }.toTypedArray(), subSizes.indexOf(Store.subSize)) {
                    Store.subSize = subSizes[it]
                }
            },
            Opt("Formato da hora", { if (Store.hour24) "24 horas" else "12 horas" }) {
                // Index 0 is "24 horas", so it == 0 maps straight to the boolean.
                choose("Formato da hora", arrayOf("24 horas", "12 horas"), if (Store.hour24) 0 else 1) { Store.hour24 = it == 0 }
            },
            Opt("Limpar favoritos", { "${Store.favorites.size} favorito(s)" }) {
                AlertDialog.Builder(this).setTitle("Limpar todos os favoritos?")
                    .setPositiveButton("Limpar") { _, _ -> Store.favorites = emptySet(); adapter.notifyDataSetChanged() }
                    .setNegativeButton("Cancelar", null).show()
            },
            Opt("Atualizar aplicativo", { "Instalada: $VERSION" }) {
                Updater.check(this, lifecycleScope, false)
            },
            Opt("Sobre", { "LJTV Player $VERSION" }) {
                AlertDialog.Builder(this).setTitle("LJTV Player $VERSION")
                    .setMessage("MAC do aparelho:\n${Store.mac}\n\nSuporte pelo WhatsApp da LJTV.")
                    .setPositiveButton("Fechar", null).show()
            }
        )

        val grid = RecyclerView(this).apply {
            // Column count: two in portrait, otherwise four when tv holds, else three.
            layoutManager = GridLayoutManager(context, when { portrait -> 2; tv -> 4; else -> 3 })
            // create builds each tile, bind fills it from its Opt and onClick runs the Opt's
            // action; also copies the adapter into the activity field, because inside apply the
            // name adapter means the RecyclerView's own property.
            adapter = ListAdapter<Opt>(
                opts,
                create = { _ ->
                    val ctx: Context = this@SettingsActivity
                    ctx.col(12).apply {
                        isFocusable = true; isClickable = true; background = ctx.focusBg(16); gravity = Gravity.CENTER
                        focusZoom(this, 1.04f)
                        layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, ctx.dp(96)).apply {
                            setMargins(ctx.dp(8), ctx.dp(8), ctx.dp(8), ctx.dp(8))
                        }
                        // Ids 1 and 2 hold the label and the current value
                        addView(ctx.text("", 16f, bold = true, gravity = Gravity.CENTER).apply { id = 1 })
                        addView(ctx.text("", 13f, C.MUTED, gravity = Gravity.CENTER).apply { id = 2 })
                    }
                },
                bind = { v, opt, _ -> v.findViewById<TextView>(1).text = opt.label; v.findViewById<TextView>(2).text = opt.value() },
                onClick = { opt, _ -> opt.action() }
            ).also { this@SettingsActivity.adapter = it }
        }
        // Height 0 with weight 1 lets the grid take the space left between header and footer.
        root.addView(grid, lp(MATCH_PARENT, 0, 1f).apply { topMargin = dp(24) })
        root.addView(footer())
        // Posted so it runs after the first layout, when child 0 exists; the ?. call skips
        // focusing if no child was laid out.
        grid.post { grid.getChildAt(0)?.requestFocus() }
    }

    /**
     * Rebinds on return so values changed on other screens, such as the list count after
     * PlaylistActivity, are shown.
     */
    override fun onResume() { super.onResume(); if (::adapter.isInitialized) adapter.notifyDataSetChanged() }

    /**
     * label is fixed, value is evaluated at every bind, action runs on each click.
     */
    private data class Opt(val label: String, val value: () -> String, val action: () -> Unit)
}
