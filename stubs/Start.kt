// The README's start command (stubs/, not part of the app). Android hosts the app; here Robolectric
// does: this starts the stand-in on loopback, points Updater at it, launches the manifest's launcher
// activity as a launcher does, follows the screens it opens, and prints what the last one shows.
package com.lorrazo.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Opens the activity of [intent] as Android would, then each screen that it starts in turn. */
fun launch(intent: Intent): Activity {
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<Activity>
    val a = Robolectric.buildActivity(cls, intent).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(a).nextStartedActivity?.let { launch(it) } ?: a
}

/** The texts of the visible views, in order. */
fun screen(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
    v is ViewGroup -> (0 until v.childCount).flatMap { screen(v.getChildAt(it)) }
    else -> emptyList()
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val standIn = StandIn().start()
        Updater.url = standIn.url("/update.json")
        val app = RuntimeEnvironment.getApplication()
        val a = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        println("\n=== ${a.javaClass.simpleName} ===")
        screen(a.window.decorView).forEach { println(it) }
        println("\nStand-in: servidor ${standIn.url("/")}  usuário ${standIn.account["username"]}  " +
            "senha ${standIn.account["password"]}  link M3U ${standIn.url("/get.php")}?username=" +
            "${standIn.account["username"]}&password=${standIn.account["password"]}&type=m3u_plus\n")
        standIn.stop()
    }
}
