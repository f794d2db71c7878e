/*
 * Plays one stream URL taken from the intent. It either hands the URL to an external player
 * package chosen in Store.player, or builds a media3 ExoPlayer set up from Store.quality and
 * Store.subSize. A title bar over the video shows the item name, and the player listener turns it
 * into a red error line. When the intent carries a zap index into Repo.zapList, the channel and
 * up/down keys step through that list and reload the same player with the next URL. onDestroy
 * releases the player, which exists only when the internal path was taken.
 */
package com.lorrazo.player

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView

/** Reprodução: player interno (media3) ou VLC / MX Player; zapeamento pela Repo.zapList. */
class PlayerActivity : Base() {
    var player: ExoPlayer? = null
    private lateinit var title: TextView
    /**
     * This is the position in Repo.zapList. -1, the default when the extra is missing, turns
     * zapping off.
     */
    private var zap = -1

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        val url = intent.getStringExtra("url") ?: ""
        val name = intent.getStringExtra("title") ?: ""
        zap = intent.getIntExtra("zap", -1)
        // When external hands the URL off, it has already called finish. Nothing below runs in
        // that case, so title and player stay unset.
        if (external(url, name)) return

        val selector = DefaultTrackSelector(this)
        // Any other value, such as the default "auto", keeps the selector's defaults. "eco" caps
        // the video size at 854x480.
        when (Store.quality) {
            "max" -> selector.setParameters(selector.buildUponParameters().setForceHighestSupportedBitrate(true))
            "eco" -> selector.setParameters(selector.buildUponParameters().setMaxVideoSize(854, 480))
        }
        // Every request made through this factory sends UA as its user agent.
        val http = DefaultHttpDataSource.Factory().setUserAgent(UA)
        val p = ExoPlayer.Builder(this).setTrackSelector(selector)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(this, http))).build()
        p.addListener(object : Player.Listener {
            // Errors can only follow prepare() inside open, and by then title has been assigned.
            override fun onPlayerError(error: PlaybackException) {
                title.text = "Erro: ${error.message}"
                title.setTextColor(C.RED)
            }
        })
        player = p
        val view = PlayerView(this).apply { this.player = p; keepScreenOn = true }
        // Store.subSize is applied as raw pixels, with no density scaling.
        view.subtitleView?.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, Store.subSize.toFloat())
        title = text("", 18f, bold = true).apply {
            setBackgroundColor(0x99000000.toInt()); setPadding(dp(16), dp(10), dp(16), dp(10))
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(0xFF000000.toInt())
            addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(title, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))
        })
        open(url, name)
    }

    /** Player externo escolhido nas configurações; sem o app instalado, avisa e usa o interno. */
    private fun external(url: String, name: String): Boolean {
        // Any player setting other than "vlc" or "mx" returns false here, which keeps the internal
        // player.
        val (pkg, app) = when (Store.player) {
            "vlc" -> "org.videolan.vlc" to "VLC"
            "mx" -> "com.mxtech.videoplayer.ad" to "MX Player"
            else -> return false
        }
        val i = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
            .setPackage(pkg).putExtra("title", name)
        // If no installed activity of that package accepts the intent, a toast is shown and
        // playback falls back to the internal player.
        if (i.resolveActivity(packageManager) == null) {
            toast("$app não está instalado; usando o player do LJTV")
            return false
        }
        startActivity(i)
        finish()
        return true
    }

    private fun open(url: String, name: String) {
        title.text = name
        // The colour is reset so that a red error from the previous item does not stay on screen
        // after zapping.
        title.setTextColor(C.TEXT)
        player?.apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
        }
    }

    /** Canal +/- e direcional cima/baixo: item anterior/seguinte da lista, dando a volta nas pontas. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Up moves back one item (-1) and down moves forward one (+1). Any other key gives 0 and
        // goes to the default handling.
        val step = when (event.keyCode) {
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_DPAD_UP -> -1
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_DPAD_DOWN -> 1
            else -> 0
        }
        val list = Repo.zapList
        if (step == 0 || zap < 0 || list.isEmpty()) return super.dispatchKeyEvent(event)
        // Only ACTION_DOWN moves the index, but the matching ACTION_UP is also consumed by the
        // return true below.
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Adding list.size before the modulo keeps the index non-negative. For example, with 3
            // items, zap 0 and step -1 give (0 - 1 + 3) % 3 = 2, which is the last item.
            zap = (zap + step + list.size) % list.size
            // If an item's url is null, nothing is opened, but zap has already moved, so the next
            // press continues past that item.
            list[zap].url?.let { open(it, list[zap].name) }
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // player is null when the external path finished the activity, hence the safe call.
        player?.release()
        player = null
    }
}
