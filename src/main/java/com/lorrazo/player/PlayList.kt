package com.lorrazo.player

/** Uma lista IPTV do usuário: type "xtream" (server, user, pass) ou "m3u" (url). */
data class PlayList(
    val id: String,
    val name: String,
    val type: String,
    val server: String,
    val user: String,
    val pass: String,
    val url: String
)
