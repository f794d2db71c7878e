package com.lorrazo.player

/** Cores do app: fundo escuro, texto claro e destaque dourado. */
object C {
    const val BG = 0xFF101014.toInt()
    const val CARD = 0xFF1E1E26.toInt()
    const val TEXT = 0xFFF2F2F2.toInt()
    const val MUTED = 0xFF9A9AA6.toInt()
    const val GOLD = 0xFFE0B341.toInt()
    const val RED = 0xFFE5484D.toInt()
    const val GREEN = 0xFF46A758.toInt()
}
