/*
 * Decides whether the app acts as a TV or as a phone. isTv lets Store.deviceMode override the
 * choice and calls detectedTv only for values other than "tv" and "mobile". label turns the result
 * into the text shown to the user.
 */
package com.lorrazo.player

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/** Modo TV ou celular: Store.deviceMode "tv"/"mobile" força, "auto" detecta. */
object Device {
    /**
     * Either the television UI mode or the leanback feature is enough on its own to count as TV.
     */
    fun detectedTv(ctx: Context): Boolean =
        (ctx.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION ||
            ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    fun isTv(ctx: Context) = when (Store.deviceMode) {
        "tv" -> true
        "mobile" -> false
        else -> detectedTv(ctx)
    }

    fun isPortrait(ctx: Context) =
        ctx.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    fun label(ctx: Context) = if (isTv(ctx)) "TV" else "Celular"
}
