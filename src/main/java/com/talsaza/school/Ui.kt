package com.talsaza.school

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/** Shared modern theme + drawing helpers. White and maroon are the base colours. */
object Ui {
    // ===== DEFAULT PALETTE =====
    //   maroon  = main brand colour (hero, primary buttons, accents)
    //   dark    = deep shade paired with maroon for the gradient
    //   gold    = accent colour (subtitle, accent bar, logo ring)
    // These are `var` so they can be recoloured in place at runtime.
    var MAROON = 0xFF7A1F2B.toInt()
    var DARK = 0xFF55151D.toInt()
    var GOLD = 0xFFC99A2E.toInt()

    /**
     * Unlike the palette, these colours are const and cannot be recoloured.
     */
    const val BG = 0xFFF5F1EE.toInt() // page background

    fun lightStatus(a: Activity) {
        // Reads DARK at call time, so a recoloured palette affects only screens set up after the
        // change.
        a.window.statusBarColor = DARK
        // Clearing the flags removes the light-status-bar mode, which keeps status icons light on
        // the dark bar.
        a.window.decorView.systemUiVisibility = 0
    }

    /** Rounded-square icon tile with a vertical gradient lightened from the given colour. */
    fun squircle(ctx: Context, icon: String, color: Int, sizeDp: Int): TextView =
        text(ctx, icon, sizeDp * 0.42f, Color.WHITE, false).apply {
            gravity = Gravity.CENTER
            // Lightens each channel by 40, capped at 255, so a channel of 230 becomes 255.
            // Color.rgb drops any alpha in the input colour.
            val top = Color.rgb(
                minOf(255, Color.red(color) + 40),
                minOf(255, Color.green(color) + 40),
                minOf(255, Color.blue(color) + 40)
            )
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(top, color)).apply {
                // The corner radius is 24% of the side, so a 48dp tile gets about 11.5dp corners.
                cornerRadius = dp(ctx, sizeDp) * 0.24f
            }
            layoutParams = LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp))
        }

    // surfaces
    const val INK = 0xFF2A1A1C.toInt() // dark text
    const val GRAY = 0xFF8E8E93.toInt() // secondary / meta text
    const val SOFT = 0xFF7A6A6C.toInt() // neutral badge
    const val SEP = 0xFFE8DEDA.toInt() // divider
    const val RED = 0xFFC0392B.toInt() // error / destructive

    /**
     * Replaces the alpha byte and keeps RGB. Alpha must be 0..255 because it is not masked, and
     * larger values shift into other bits. For example, 38 gives about 15% opacity.
     */
    fun tint(c: Int, alpha: Int): Int = (c and 0x00FFFFFF) or (alpha shl 24)

    /**
     * Scales each channel by f. Keep f in 0..1 so channels stay within 0..255. For example, red
     * 200 at 0.7 becomes 140. The result is always fully opaque.
     */
    fun darker(c: Int, f: Float = 0.7f): Int = Color.rgb(
        (Color.red(c) * f).toInt(), (Color.green(c) * f).toInt(), (Color.blue(c) * f).toInt()
    )

    /** Diagonal gradient (top-left → bottom-right), optionally rounded bottom only. */
    fun gradient(top: Int, bottom: Int, radius: Float = 0f, bottomOnly: Boolean = false) =
        GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(top, bottom)).apply {
            // The radii are (x,y) pairs for top-left, top-right, bottom-right and bottom-left. The
            // four leading zeros keep the top corners square.
            if (bottomOnly) cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, radius, radius, radius, radius)
            else cornerRadius = radius
        }

    fun gradient(top: Int, bottom: Int, radius: Int, bottomOnly: Boolean = false): GradientDrawable = gradient(top, bottom, radius.toFloat(), bottomOnly)

    /** Circular school mark: white chip + gold ring with a maroon initial. */
    fun logo(ctx: Context, sizeDp: Int): FrameLayout {
        val px = dp(ctx, sizeDp)
        return FrameLayout(ctx).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(Color.WHITE); setStroke(dp(ctx, 2), GOLD)
            }
            // A blank brand name falls back to "S".
            val initial = Brand.name.trim().take(1).uppercase().ifEmpty { "S" }
            addView(text(ctx, initial, sizeDp * 0.42f, MAROON, true).apply {
                gravity = Gravity.CENTER
            }, FrameLayout.LayoutParams(px, px))
            Brand.logoUrl?.takeIf { it.isNotEmpty() }?.let { url ->
                // Centre-crop to fill the circle, clipped to an oval so it stays round.
                // The initial shows until the image loads, and on failure.
                val img = ImageView(ctx).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL; setColor(Color.WHITE)
                    }
                    outlineProvider = ViewOutlineProvider.BACKGROUND
                    clipToOutline = true
                    // Starts hidden so the initial underneath stays visible. It is added after the
                    // initial, so it draws on top once shown.
                    visibility = View.GONE
                }
                addView(img, FrameLayout.LayoutParams(px, px))
                // Only a non-null bitmap reveals the image. A null result leaves the initial in
                // place.
                Api.loadBitmap(url) { b -> if (b != null) { img.setImageBitmap(b); img.visibility = View.VISIBLE } }
            }
            layoutParams = LinearLayout.LayoutParams(px, px)
        }
    }

    /** Circular avatar: a tinted oval with a bold coloured initial. */
    fun avatar(ctx: Context, label: String, color: Int, sizeDp: Int = 42): TextView =
        text(ctx, label.trim().take(1).uppercase().ifEmpty { "•" }, sizeDp * 0.4f, color, true).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                // A 15%-opacity fill of the same colour as the initial, so the letter stays
                // readable on its own tint.
                shape = GradientDrawable.OVAL; setColor(tint(color, 38))
            }
            layoutParams = LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp))
        }

    // ===== primitives =====
    fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

    fun bg(color: Int, radius: Float, strokeColor: Int = 0, stroke: Int = 0) =
        GradientDrawable().apply {
            setColor(color); cornerRadius = radius
            // The stroke is drawn only when its width is positive, and strokeColor is ignored
            // otherwise.
            if (stroke > 0) setStroke(stroke, strokeColor)
        }

    fun bg(color: Int, radius: Int, strokeColor: Int = 0, stroke: Int = 0): GradientDrawable = bg(color, radius.toFloat(), strokeColor, stroke)

    fun text(ctx: Context, s: String, size: Float = 15f, color: Int = INK, bold: Boolean = false) =
        TextView(ctx).apply {
            text = s; textSize = size; setTextColor(color)
            if (bold) setTypeface(null, Typeface.BOLD)
        }

    fun lp(w: Int = ViewGroup.LayoutParams.MATCH_PARENT, h: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
           l: Int = 0, t: Int = 0, r: Int = 0, b: Int = 0, ctx: Context? = null) =
        LinearLayout.LayoutParams(w, h).apply {
            // Width and height are raw pixels, but margins are in dp. Margins apply only when ctx
            // is given and are otherwise left at zero.
            if (ctx != null) setMargins(dp(ctx, l), dp(ctx, t), dp(ctx, r), dp(ctx, b))
        }

    fun lp(height: Int = ViewGroup.LayoutParams.WRAP_CONTENT, top: Int = 0, bottom: Int = 0, ctx: Context? = null) = lp(h = height, t = top, b = bottom, ctx = ctx)

    // ===== components =====
    /** Title header with optional back button + gold accent underline. */
    fun header(ctx: Activity, title: String, subtitle: String? = null): LinearLayout {
        lightStatus(ctx)
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Only the bottom corners are rounded, so the header sits flush against the status
            // bar.
            background = gradient(MAROON, DARK, dp(ctx, 22).toFloat(), bottomOnly = true)
            elevation = dp(ctx, 4).toFloat()
            setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 18))
        }
        // HomeActivity gets no back link, and every other screen does.
        if (ctx !is HomeActivity) {
            // "‹  Back" link that finishes the screen; not shown on HomeActivity.
            box.addView(text(ctx, "‹  Back", 16f, tint(Color.WHITE, 230), false).apply {
                setPadding(0, dp(ctx, 6), dp(ctx, 16), dp(ctx, 6))
                setOnClickListener { ctx.finish() }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        box.addView(text(ctx, title, 26f, Color.WHITE, true).apply {
            // Replaces the typeface that text() set for bold with an explicit bold sans-serif.
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
        })
        subtitle?.takeIf { it.isNotEmpty() }?.let {
            // An alpha of 255 forces the gold to be fully opaque.
            box.addView(text(ctx, it, 13.5f, tint(GOLD, 255), false)) // gold accent line
        }
        box.addView(View(ctx).apply {
            background = bg(GOLD, dp(ctx, 2).toFloat())
        }, lp(dp(ctx, 36), dp(ctx, 3), 0, 8, 0, 0, ctx))
        return box
    }

    /** Large rounded, gradient primary button (maroon → dark) with a soft shadow. */
    fun primaryButton(ctx: Context, label: String) = Button(ctx).apply {
        text = label; isAllCaps = false; textSize = 15f; setTextColor(Color.WHITE)
        // Dropping the state list animator stops the button's press animation from overriding the
        // elevation set below.
        setTypeface(null, Typeface.BOLD); stateListAnimator = null
        minHeight = dp(ctx, 50)
        background = gradient(MAROON, DARK, dp(ctx, 12).toFloat())
        elevation = dp(ctx, 2).toFloat()
    }

    /** White card surface. */
    fun card(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
        background = bg(Color.WHITE, dp(ctx, 14).toFloat())
        elevation = dp(ctx, 1).toFloat()
    }

    /** An iOS "inset grouped" container: rounded, elevated, holds separator-divided rows. */
    fun group(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = bg(Color.WHITE, dp(ctx, 14).toFloat())
        elevation = dp(ctx, 1).toFloat()
    }

    /** A full-width hairline divider, indented from the start. */
    fun separator(ctx: Context, indentDp: Int): View = View(ctx).apply {
        setBackgroundColor(SEP)
        // A half-dp hairline, never below 1px. At density 1, half of 1dp rounds to 0 and is raised
        // to 1.
        val h = maxOf(1, dp(ctx, 1) / 2)
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, h
        ).apply { setMargins(dp(ctx, indentDp), 0, 0, 0) }
    }

    /** A small uppercase iOS section header ("FEE HISTORY"). */
    fun caption(ctx: Context, s: String): TextView =
        text(ctx, s.uppercase(), 12.5f, MAROON, true).apply {
            letterSpacing = 0.06f
            setPadding(dp(ctx, 16), dp(ctx, 18), dp(ctx, 16), dp(ctx, 6))
        }

    /** An iOS-style list row: optional leading icon + title/subtitle + optional
     *  trailing meta value and a chevron (make the row clickable separately). */
    fun listRow(
        ctx: Context, icon: View?, title: String, sub: String,
        right: String, chevron: Boolean, titleColor: Int = INK
    ): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(ctx, 50)
        setPadding(dp(ctx, 14), dp(ctx, 9), dp(ctx, 12), dp(ctx, 9))
        // A 12dp-wide spacer between the icon and the text, added only when an icon exists.
        icon?.let { addView(it); addView(View(ctx), LinearLayout.LayoutParams(dp(ctx, 12), 1)) }
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        col.addView(text(ctx, title, 16f, titleColor))
        if (sub.isNotEmpty()) col.addView(text(ctx, sub, 13f, GRAY))
        // Zero width with weight 1 lets the text column take all leftover space, which pushes the
        // meta value and chevron to the end.
        addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (right.isNotEmpty())
            addView(text(ctx, right, 15f, GRAY).apply { setPadding(dp(ctx, 8), 0, 0, 0) })
        if (chevron) addView(text(ctx, "›", 22f, 0xFFC4C4C7.toInt()).apply {
            setPadding(dp(ctx, 8), 0, 0, dp(ctx, 2))
        })
    }

    /** Round count/status pill. */
    fun chip(ctx: Context, label: String, color: Int) = text(ctx, label, 11f, Color.WHITE, true).apply {
        gravity = Gravity.CENTER
        setPadding(dp(ctx, 9), dp(ctx, 3), dp(ctx, 9), dp(ctx, 3))
        background = bg(color, dp(ctx, 12).toFloat())
    }

    /** Filled, rounded single-line text field. */
    fun field(ctx: Context, hint: String) = EditText(ctx).apply {
        this.hint = hint; isSingleLine = true; textSize = 15f
        setTextColor(INK); setHintTextColor(0xFFA39698.toInt())
        background = bg(0xFFFAF7F5.toInt(), dp(ctx, 12).toFloat(), 0xFFE5D9D5.toInt(), dp(ctx, 1))
        setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
    }

    // semantic colours
    fun badgeColor(b: String): Int = when (b.uppercase()) {
        "PAID", "PASS", "PRESENT" -> 0xFF2E8B57.toInt()
        "PARTIAL", "LATE", "LEAVE" -> 0xFFE07B39.toInt()
        "UNPAID", "URGENT", "FAIL", "ABSENT", "CLOSED" -> RED
        else -> SOFT
    }

    fun toast(ctx: Context, msg: String) = Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()

    fun visible(v: View, show: Boolean) {
        // GONE also frees the view's layout space, unlike INVISIBLE.
        v.visibility = if (show) View.VISIBLE else View.GONE
    }
}
