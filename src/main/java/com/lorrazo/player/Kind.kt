package com.lorrazo.player

/** Tipo de conteúdo: canais ao vivo, filmes ou séries. */
enum class Kind { LIVE, VOD, SERIES }
