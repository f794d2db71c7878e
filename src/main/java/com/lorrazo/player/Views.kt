/*
 * Builds the app's views in code. dp converts density-independent units to pixels, col and row
 * make padded LinearLayouts, and text makes styled TextViews. focusBg, button and iconButton add
 * the focus border that remote-control navigation relies on. Most builders take a Context first
 * and also exist as a Context extension that forwards to them. The @JvmName on each extension
 * keeps both forms from compiling to the same static JVM signature.
 */
package com.lorrazo.player

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

// Construtores de views das telas (os layouts são feitos em código). Cada um existe como
// f(ctx, …) e como ctx.f(…); a segunda forma chama a primeira.

fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density + 0.5f).toInt()
@JvmName("dpOf") fun Context.dp(v: Int) = dp(this, v)

fun lp(w: Int, h: Int, weight: Float = 0f) = LinearLayout.LayoutParams(w, h, weight)

/**
 * pad is given in dp and applied equally to all four sides.
 */
fun col(ctx: Context, pad: Int = 0) = LinearLayout(ctx).apply {
    orientation = LinearLayout.VERTICAL
    val p = dp(ctx, pad)
    setPadding(p, p, p, p)
}
@JvmName("colOf") fun Context.col(pad: Int = 0) = col(this, pad)

/**
 * row reuses col and only flips the orientation, so it keeps the same padding rule.
 */
fun row(ctx: Context, pad: Int = 0) = col(ctx, pad).apply { orientation = LinearLayout.HORIZONTAL }
@JvmName("rowOf") fun Context.row(pad: Int = 0) = row(this, pad)

fun text(ctx: Context, s: String, size: Float = 15f, color: Int = C.TEXT, bold: Boolean = false,
         gravity: Int = Gravity.START) = TextView(ctx).apply {
    text = s; textSize = size; setTextColor(color); this.gravity = gravity
    // This keeps the current typeface family and adds only the bold style.
    if (bold) setTypeface(typeface, Typeface.BOLD)
}
@JvmName("textOf") fun Context.text(s: String, size: Float = 15f, color: Int = C.TEXT, bold: Boolean = false,
                                    gravity: Int = Gravity.START) = text(this, s, size, color, bold, gravity)

/**
 * radius is given in dp, and the drawable is a plain fill with no border.
 */
fun rounded(ctx: Context, color: Int, radius: Int) = GradientDrawable().apply {
    setColor(color); cornerRadius = dp(ctx, radius).toFloat()
}

/** Fundo de cartão que mostra foco (controle remoto) e toque com uma borda clara. */
fun focusBg(ctx: Context, radius: Int, color: Int = C.CARD): Drawable = StateListDrawable().apply {
    // Focused and pressed share one drawable, marked by a 3 dp border in the text colour.
    val marked = rounded(ctx, color, radius).apply { setStroke(dp(ctx, 3), C.TEXT) }
    addState(intArrayOf(android.R.attr.state_focused), marked)
    addState(intArrayOf(android.R.attr.state_pressed), marked)
    // The empty state set must come last. StateListDrawable uses the first entry that matches, and
    // an empty set matches every state.
    addState(intArrayOf(), rounded(ctx, color, radius))
}
@JvmName("focusBgOf") fun Context.focusBg(radius: Int, color: Int = C.CARD) = focusBg(this, radius, color)

/** Aumenta a view enquanto ela tem o foco. */
fun focusZoom(v: View, scale: Float) = v.setOnFocusChangeListener { _, has ->
    val s = if (has) scale else 1f
    // Losing focus animates the view back to scale 1. Each change takes 120 ms.
    v.animate().scaleX(s).scaleY(s).setDuration(120).start()
}

fun icon(ctx: Context, res: Int, color: Int, size: Int) = ImageView(ctx).apply {
    setImageResource(res); setColorFilter(color)
    // The image is a square with sides of size dp.
    layoutParams = lp(dp(ctx, size), dp(ctx, size))
}

fun Context.button(label: String, size: Float = 16f, emphasis: Boolean = false, onClick: () -> Unit) =
    text(this, label, size, if (emphasis) C.BG else C.TEXT, bold = true, gravity = Gravity.CENTER).apply {
        // Being focusable lets the remote reach the view, and being clickable lets it enter the
        // pressed state that focusBg draws.
        isFocusable = true; isClickable = true
        background = focusBg(context, 14, if (emphasis) C.GOLD else C.CARD)
        setPadding(dp(16), dp(12), dp(16), dp(12))
        setOnClickListener { onClick() }
    }

/** Ícone + rótulo; compact empilha os dois (retrato); rótulo vazio mostra só o ícone. */
fun iconButton(ctx: Context, label: String, icon: Int, size: Float, compact: Boolean = false,
               onClick: () -> Unit): View = LinearLayout(ctx).apply {
    orientation = if (compact) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER
    isFocusable = true; isClickable = true
    background = focusBg(ctx, 14)
    val p = dp(ctx, 10)
    setPadding(p, p, p, p)
    // The icon height is 1.6 times the text size, taken as dp. For example, size 16 gives a 25 dp
    // icon because 25.6 is truncated.
    addView(ImageView(ctx).apply { setImageResource(icon); adjustViewBounds = true },
        lp(WRAP_CONTENT, dp(ctx, (size * 1.6f).toInt())))
    // The margin sits on the side that faces the icon: above the label when the two are stacked,
    // left of it when they are in a row.
    if (label.isNotEmpty()) addView(text(ctx, label, size, bold = true),
        lp(WRAP_CONTENT, WRAP_CONTENT).apply { if (compact) topMargin = dp(ctx, 4) else leftMargin = dp(ctx, 8) })
    setOnClickListener { onClick() }
}
@JvmName("iconButtonOf") fun Context.iconButton(label: String, icon: Int, size: Float, compact: Boolean = false,
                                                onClick: () -> Unit) = iconButton(this, label, icon, size, compact, onClick)
