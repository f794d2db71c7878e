/*
 * Shared base for the app's activities. onCreate locks TV devices to sensor landscape and lets
 * other devices rotate freely. Subclasses then call setupRoot to build the padded root column and
 * make it the content view, and add header, footer and their own views to root. tv and portrait
 * are read again from Device on every access rather than cached.
 */
package com.lorrazo.player

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

/** Common helpers for all activities. */
abstract class Base : AppCompatActivity() {
    /**
     * Set only by setupRoot, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var root: LinearLayout

    val tv get() = Device.isTv(this)
    val portrait get() = Device.isPortrait(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation =
            if (Device.isTv(this)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

    /** Build the standard root column and make it the content view. */
    fun setupRoot(): LinearLayout {
        // Both values go through dp, so TV gets 48 horizontal and 24 vertical padding, and other
        // devices get 16 and 12.
        val pad = if (tv) 48 else 16
        val vpad = if (tv) 24 else 12
        root = col(this).apply {
            setBackgroundColor(C.BG)
            setPadding(dp(pad), dp(vpad), dp(pad), dp(vpad))
        }
        setContentView(root)
        return root
    }

    /** Header bar: optional back button + title. In portrait the back button shows only its icon
     *  and the title stays on a single line. */
    fun header(title: String, back: Boolean = true): View {
        val h = row(this)
        // The side cells weigh 0.8 against the title's 2 in portrait, so the title gets 2/3.6 ≈
        // 56% of the width; in landscape 1+2+1 gives it 50%.
        val half = if (portrait) 0.8f else 1f
        val left = FrameLayout(this)
        if (back) {
            // The label is empty in portrait, so only the icon shows; tapping it finishes this
            // activity.
            val b = iconButton(this, if (portrait) "" else "Voltar", R.drawable.ic_back, 15f) { finish() }
            left.addView(b, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        }
        h.addView(left, lp(0, WRAP_CONTENT, half))
        val t = text(this, title, if (tv) 24f else 20f, bold = true, gravity = Gravity.CENTER)
            .apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        h.addView(t, lp(0, WRAP_CONTENT, 2f))
        // This empty spacer copies the left cell's weight, which keeps the title centred whether
        // or not a back button was added.
        h.addView(View(this), lp(0, 1, half))
        return h
    }

    fun footer(): View = text(this, "MAC ${Store.mac}   ·   ${Device.label(this)}   ·   LJTV Player $VERSION",
        size = 12f, color = C.MUTED, gravity = Gravity.CENTER)

    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
}
