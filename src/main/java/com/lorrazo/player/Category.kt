package com.lorrazo.player

/** Uma categoria de uma lista (no M3U, o group-title). */
data class Category(val id: String, val name: String)
