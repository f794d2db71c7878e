package com.lorrazo.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Base of the tests: the app as the manifest joins it, against the stand-in (stubs/). A tall
 *  portrait screen, so that every card of a list is laid out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
abstract class AppTest {
    val standIn = StandIn().start()
    val app get() = RuntimeEnvironment.getApplication()

    @Before fun fresh() {
        Repo.reset(); Repo.zapList = emptyList()
        standIn.versionCode = BuildConfig.VERSION_CODE
        Updater.url = standIn.url("/update.json")
    }

    @After fun stop() = standIn.stop()

    /** Runs the main looper while the clock moves on, so that animations and timed work end. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
        assertTrue("condition not met", cond())
    }

    /** Lets a request that fails at once (a closed port) come back. */
    fun settle() = repeat(30) { idle(); Thread.sleep(10) }

    fun add(pl: PlayList) = pl.also { Store.lists = Store.lists + it; Store.activeId = it.id }
    fun xtream(server: String = standIn.url("/")) = add(PlayList("x1", "Teste", "xtream", server, "demo", "demo123", ""))
    fun m3u() = add(PlayList("m1", "Lista M3U", "m3u", "", "", "", standIn.url("/get.php?username=demo&password=demo123")))

    /** A port where nothing answers. */
    fun deadUrl() = StandIn().start().let { s -> s.url("/").also { s.stop() } }

    inline fun <reified T : Activity> open(vararg extras: Pair<String, Any>): T {
        val i = Intent(app, T::class.java)
        for ((k, v) in extras) if (v is Int) i.putExtra(k, v) else i.putExtra(k, v.toString())
        return Robolectric.buildActivity(T::class.java, i).setup().get()
    }

    fun texts(a: Activity) = screen(a.window.decorView)
    fun shows(a: Activity, vararg s: String) = idleUntil { texts(a).containsAll(s.toList()) }
    fun gone(a: Activity, s: String) = idleUntil { s !in texts(a) }

    /** [v] and every view below it, in order. */
    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    fun find(v: View, label: String) = views(v).filterIsInstance<TextView>().firstOrNull { it.text.toString() == label }

    /** Clicks the view that shows [label], as a finger would: its nearest clickable ancestor. */
    fun click(a: Activity, label: String) {
        var v: View? = find(a.window.decorView, label) ?: error("no '$label' in ${texts(a)}")
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
        idle()
    }

    fun started(a: Activity): Intent = shadowOf(a).nextStartedActivity
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    fun pick(i: Int) { shadowOf(dialog().listView).performItemClick(i); idle() }
    fun confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }
}
