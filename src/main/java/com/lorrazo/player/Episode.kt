/*
 * Holds one series episode's id, title, season, number and playback URL.
 */
package com.lorrazo.player

data class Episode(val id: String, val title: String, val season: String, val num: Int, val url: String)
