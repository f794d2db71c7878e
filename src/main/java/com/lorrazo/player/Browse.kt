package com.lorrazo.player

import android.content.Intent

private const val ALL = "__all"
private const val FAV = "__fav"

/**
 * The index travels as the "zap" extra; -1 when the caller gives none.
 */
fun Base.play(url: String, title: String, zapIndex: Int = -1) {
    startActivity(Intent(this, PlayerActivity::class.java)
        .putExtra("url", url).putExtra("title", title).putExtra("zap", zapIndex))
}
