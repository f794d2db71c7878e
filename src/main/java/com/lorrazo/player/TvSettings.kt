package com.lorrazo.player

/** Ajustes de busca. */
object TvSettings {
    /** Busca rápida: no Xtream, pede só a categoria aberta em vez da lista completa. */
    var fastSearch = true
}
