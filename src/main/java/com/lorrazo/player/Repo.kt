package com.lorrazo.player

/**
 * Fixed user-agent text. Its version part is not tied to VERSION.
 */
const val UA = "Mozilla/5.0 (Linux; Android 10) LJTVPlayer/0.1"
