package com.lorrazo.player

import android.app.Application

/** Prepara o Store uma vez, com o Context do app. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Store.init(this)
    }
}
