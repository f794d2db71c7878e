package com.lorrazo.player

/** A browsable content item. */
data class Item(
    val id: String,
    val name: String,
    val logo: String?,
    val catId: String,
    val kind: Kind,
    val url: String?,
    val num: Int = 0
) { val key get() = "${kind.name}:${id}" }
