/*
 * Builds the signed-in home screen in code as a content area above a bottom tab bar, filled from
 * the JSON returned by the "home" API call. onCreate lays out the shell, shows a loading message
 * and calls load. load stores the response in data, rebuilds the tabs and renders the current tab
 * through show, then fetches notices and re-renders home once they arrive. show hands off to
 * homePage, morePage or sectionPage, which turn the "tabs", "menu", "stats" and "app" entries into
 * grids, cards and rows whose items open ScanActivity or ListActivity. The field current is shared
 * by show, paintBar, the back handler and the notices callback to track which tab is on screen.
 */
package com.talsaza.school

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

class HomeActivity : AppCompatActivity() {

    /**
     * Last successful "home" response. It stays null until the first load succeeds, and while it
     * is null show puts up only an empty scroll view.
     */
    private var data: JSONObject? = null
    /**
     * Rows from the "notices" response. Null means they have not arrived, and homePage shows
     * "Loading notices..." for that; an empty array shows "No notices yet".
     */
    internal var notices: JSONArray? = null
    /**
     * Key of the tab on screen. paintBar compares it with each cell's tag, and load re-renders it
     * after a refresh so the user stays on the same tab.
     */
    private var current = "home"

    /**
     * Holds one view at a time: the loading text, the error box or a tab's scroll view. Every
     * renderer clears it before adding its own view.
     */
    private lateinit var page: FrameLayout
    /**
     * One cell per tab. Each cell's tag is the tab key, child 0 is a pill FrameLayout holding the
     * icon and child 1 is the title; paintBar's casts depend on this layout.
     */
    private lateinit var bar: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Api.init runs before load issues the first request.
        Api.init(this)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Ui.BG) }
        page = FrameLayout(this)
        // Height 0 with weight 1 lets the page take all the height the bar leaves free.
        root.addView(page, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.WHITE); elevation = Ui.dp(this@HomeActivity, 8).toFloat()
            setPadding(Ui.dp(this@HomeActivity,6), Ui.dp(this@HomeActivity,8), Ui.dp(this@HomeActivity,6), Ui.dp(this@HomeActivity,8))
        }
        root.addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        setContentView(root)
        // The loading text stays on screen until load's callback replaces it with either the error
        // box or the rendered tab.
        loading(); load()
    }

    override fun onResume() { super.onResume(); lightBars() }

    /**
     * Back from any tab other than home returns to home instead of leaving. Before any data has
     * loaded there is nothing to go back to, so back behaves normally.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (current != "home" && data != null) show("home") else super.onBackPressed()
    }

    /**
     * Called from onResume so the colors are set again each time the activity comes to the
     * foreground. The light-status flag gives dark icons on the BG color, and the white navigation
     * bar with its light flag is applied only on API 26 and up, where that flag exists. Assigning
     * systemUiVisibility replaces any flags set earlier rather than adding to them.
     */
    private fun lightBars() {
        window.statusBarColor = Ui.BG
        var f = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { window.navigationBarColor = Color.WHITE
            f = f or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR }
        window.decorView.systemUiVisibility = f
    }

    private fun loading() {
        page.removeAllViews()
        page.addView(Ui.text(this, "Loading...", 15f, Ui.GRAY).apply { gravity = Gravity.CENTER },
            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /**
     * On failure, an "AUTH" error logs the user out; any other error shows its text (or "Error")
     * with a Retry button that shows the loading text and calls load again. On success the school
     * brand is saved, the bar is rebuilt and the current tab is drawn again. The refresh button in
     * topBar calls this without clearing the page, so the old content stays until the response
     * arrives.
     */
    private fun load() {
        Api.call("home") { res, err ->
            if (res == null) {
                if (err == "AUTH") logout() else {
                    page.removeAllViews()
                    val box = LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                        setPadding(Ui.dp(this@HomeActivity,24), 0, Ui.dp(this@HomeActivity,24), 0) }
                    box.addView(Ui.text(this, err ?: "Error", 15f, Ui.RED))
                    box.addView(Ui.primaryButton(this, "Retry").apply {
                        setOnClickListener { loading(); load() } },
                        Ui.lp(top = 12, ctx = this))
                    page.addView(box, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                }
                return@call
            }
            Api.saveBrand(res.optJSONObject("school"))
            data = res
            // The tab bar is rebuilt on every load because the "tabs" array can change between
            // responses; the current tab is kept, and an empty key falls back to home.
            buildBar(); show(if (current.isEmpty()) "home" else current)
            // Notices are requested only after home succeeds. The callback ignores errors, so a
            // failed fetch leaves notices null, and home is redrawn only if it is still the
            // visible tab, so other tabs are not reset.
            Api.call("notices") { n, _ ->
                notices = n?.optJSONArray("rows")
                if (current == "home") show("home")
            }
        }
    }

    /**
     * Reads the key and title pairs from "tabs" in order. When the array is missing or empty, Home
     * and More are used so the bar is never empty.
     */
    private fun tabs(): List<Pair<String,String>> {
        val out = mutableListOf<Pair<String,String>>()
        data?.optJSONArray("tabs")?.let { t ->
            for (i in 0 until t.length()) t.getJSONObject(i).let { out.add(it.optString("key") to it.optString("title")) }
        }
        if (out.isEmpty()) { out.add("home" to "Home"); out.add("more" to "More") }
        return out
    }

    /**
     * Any key without its own drawable, including "more" and unknown server keys, gets the generic
     * more icon.
     */
    private fun icon(key: String): Int = when (key) {
        "home" -> R.drawable.ic_tab_home
        "students" -> R.drawable.ic_tab_students
        "fees" -> R.drawable.ic_tab_fees
        "attendance" -> R.drawable.ic_tab_attendance
        "academics" -> R.drawable.ic_tab_academics
        "results" -> R.drawable.ic_tab_results
        else -> R.drawable.ic_tab_more
    }

    /**
     * Each cell has weight 1 with width 0, so the tabs split the bar evenly; with four tabs each
     * gets a quarter of the width. paintBar runs at the end so the new cells pick up the selection
     * at once.
     */
    private fun buildBar() {
        bar.removeAllViews()
        for ((key, title) in tabs()) {
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; tag = key }
            val pill = FrameLayout(this)
            val iv = ImageView(this).apply { setImageResource(icon(key)) }
            pill.addView(iv, FrameLayout.LayoutParams(Ui.dp(this,24), Ui.dp(this,24), Gravity.CENTER))
            cell.addView(pill, LinearLayout.LayoutParams(Ui.dp(this,56), Ui.dp(this,32)))
            cell.addView(Ui.text(this, title, 11.5f, Ui.GRAY).apply { gravity = Gravity.CENTER; maxLines = 1 },
                Ui.lp(top = 3, ctx = this))
            cell.setOnClickListener { tabClicked(key) }
            bar.addView(cell, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        paintBar()
    }

    /**
     * The cell whose tag equals current gets a tinted rounded pill, a maroon icon and bold maroon
     * text. Every other cell is reset to gray with no pill, so calling this after each change of
     * current is enough.
     */
    private fun paintBar() {
        for (i in 0 until bar.childCount) {
            val cell = bar.getChildAt(i) as LinearLayout
            val on = cell.tag == current
            val pill = cell.getChildAt(0) as FrameLayout
            val iv = pill.getChildAt(0) as ImageView
            val tv = cell.getChildAt(1) as TextView
            pill.background = if (on) Ui.bg(Ui.tint(Ui.MAROON, 31), Ui.dp(this,16)) else null
            iv.setColorFilter(if (on) Ui.MAROON else Ui.GRAY, PorterDuff.Mode.SRC_IN)
            tv.setTextColor(if (on) Ui.MAROON else Ui.GRAY)
            tv.setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    /**
     * Returns the menu items whose "tab" equals the given key, in server order. An item with no
     * "tab" counts as "more", so untagged items land on the More page.
     */
    private fun itemsOf(tab: String): List<JSONObject> {
        val out = mutableListOf<JSONObject>()
        val m = data?.optJSONArray("menu") ?: return out
        for (i in 0 until m.length()) m.getJSONObject(i).let { if (it.optString("tab","more") == tab) out.add(it) }
        return out
    }

    /**
     * Home and More always show their page. A section tab with exactly one menu item skips its
     * page and opens that item directly, leaving current unchanged. For example, a "fees" tab with
     * one item goes straight to ListActivity, while zero or several items show the section page.
     */
    private fun tabClicked(key: String) {
        val items = itemsOf(key)
        if (key == "home" || key == "more" || items.size != 1) show(key) else open(items[0])
    }

    /**
     * current is set and the bar repainted before the data check, so the highlight moves even when
     * nothing can be drawn yet. The page title comes from the matching tab entry and falls back to
     * "Home".
     */
    internal fun show(key: String) {
        current = key; paintBar()
        page.removeAllViews()
        val sv = ScrollView(this).apply { isFillViewport = true }
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@HomeActivity,16), Ui.dp(this@HomeActivity,14), Ui.dp(this@HomeActivity,16), Ui.dp(this@HomeActivity,24)) }
        sv.addView(content)
        page.addView(sv, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // With no data yet, the empty scroll view added above is all that is shown.
        val d = data ?: return
        val title = tabs().firstOrNull { it.first == key }?.second ?: "Home"
        content.addView(topBar(title, d))
        when (key) {
            "home" -> homePage(content, d)
            "more" -> morePage(content, d)
            else -> sectionPage(content, key)
        }
    }

    /**
     * Takes the first letter of the first two words, or the first two letters of a single word, in
     * upper case. For example, "ali khan" gives "AK" and " sara " gives "SA". Empty parts from
     * repeated spaces are dropped, and a blank name gives an empty string.
     */
    private fun initials(name: String): String {
        val p = name.trim().split(" ").filter { it.isNotEmpty() }
        if (p.isEmpty()) return ""
        val s = if (p.size == 1) p[0].take(2) else "${p[0].take(1)}${p[1].take(1)}"
        return s.uppercase()
    }

    /**
     * Builds a header with the date and title on the left and two 48dp circles on the right: a
     * refresh button and an initials avatar. The date comes from the response's "date" field when
     * present, otherwise from the device clock.
     */
    private fun topBar(title: String, d: JSONObject): LinearLayout {
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL
            setPadding(Ui.dp(this@HomeActivity,4), Ui.dp(this@HomeActivity,10), 0, Ui.dp(this@HomeActivity,14)) }
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val date = d.optString("date").ifEmpty {
            DateFormat.format("", Calendar.getInstance()).toString() }
        col.addView(Ui.text(this, date.uppercase(), 13f, Ui.GRAY, true).apply { letterSpacing = 0.04f })
        col.addView(Ui.text(this, title, 32f, Ui.INK, true).apply { typeface = Typeface.create("sans-serif", Typeface.BOLD) })
        row.addView(col, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))

        val rf = FrameLayout(this).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) }
            elevation = Ui.dp(this@HomeActivity, 2).toFloat()
        }
        val ri = ImageView(this).apply { setImageResource(R.drawable.ic_refresh)
            setColorFilter(Ui.MAROON, PorterDuff.Mode.SRC_IN) }
        rf.addView(ri, FrameLayout.LayoutParams(Ui.dp(this,24), Ui.dp(this,24), Gravity.CENTER))
        // load does not show the loading text first, so the current page stays visible until the
        // new response replaces it.
        rf.setOnClickListener { Ui.toast(this, "Refreshing..."); load() }
        row.addView(rf, LinearLayout.LayoutParams(Ui.dp(this,48), Ui.dp(this,48)).apply {
            setMargins(0,0,Ui.dp(this@HomeActivity,10),0) })

        val av = Ui.text(this, initials(d.optString("name")), 17f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(Ui.GOLD, Ui.MAROON)).apply { shape = GradientDrawable.OVAL }
            // Tapping the avatar opens the More tab, which holds the account actions.
            setOnClickListener { show("more") }
        }
        row.addView(av, LinearLayout.LayoutParams(Ui.dp(this,48), Ui.dp(this,48)))
        return row
    }

    /**
     * Uses the device's local hour: 0 to 11 is morning, 12 to 16 is afternoon, and 17 to 23 is
     * evening. For example, 16:59 gives "Good Afternoon" and 17:00 gives "Good Evening".
     */
    private fun greeting(): String {
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return if (h < 12) "Good Morning" else if (h < 17) "Good Afternoon" else "Good Evening"
    }

    private fun welcomeCard(d: JSONObject): View {
        // clipToOutline trims the decorative circles to the card's rounded gradient background.
        val f = FrameLayout(this).apply { background = Ui.gradient(Ui.MAROON, Ui.DARK, Ui.dp(this@HomeActivity,24)) ; elevation = Ui.dp(this@HomeActivity,4).toFloat(); clipToOutline=true }
        // decorative circles: size in dp, horizontal position as a fraction of screen width, vertical offset as a fraction of size
        listOf(Triple(170, 0.62f, -0.35f), Triple(120, 0.78f, 0.45f)).forEach { (size, gx, gy) ->
            val c = View(this).apply { background = GradientDrawable().apply { shape=GradientDrawable.OVAL; setColor(Ui.tint(Color.WHITE,20)) } }
            // On a 1080px-wide screen the first circle's left edge sits at 1080 × 0.62 ≈ 669px.
            // Its top margin is 170dp × -0.35 ≈ -59.5dp, which pushes it partly above the card's
            // top edge, and the clip cuts that part off.
            f.addView(c, FrameLayout.LayoutParams(Ui.dp(this,size), Ui.dp(this,size)).apply {
                leftMargin = (resources.displayMetrics.widthPixels * gx).toInt(); topMargin = (Ui.dp(this@HomeActivity,size) * gy).toInt() })
        }
        val box = LinearLayout(this).apply { orientation=LinearLayout.VERTICAL; setPadding(Ui.dp(this@HomeActivity,18), Ui.dp(this@HomeActivity,18), Ui.dp(this@HomeActivity,18), Ui.dp(this@HomeActivity,16)) }
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        val av = Ui.text(this, initials(d.optString("name")), 22f, Color.WHITE, true).apply { gravity=Gravity.CENTER
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(Ui.GOLD, Ui.darker(Ui.GOLD,0.8f))).apply { shape=GradientDrawable.OVAL; setStroke(Ui.dp(this@HomeActivity,3), Ui.tint(Color.WHITE,85)) } }
        row.addView(av, LinearLayout.LayoutParams(Ui.dp(this,66), Ui.dp(this,66)))
        val col = LinearLayout(this).apply { orientation=LinearLayout.VERTICAL; setPadding(Ui.dp(this@HomeActivity,14),0,0,0) }
        col.addView(Ui.text(this, "Assalam-o-Alaikum  \u2022  " + greeting(), 13.5f, Ui.tint(Ui.GOLD, 255)))
        col.addView(Ui.text(this, d.optString("name"), 23f, Color.WHITE, true).apply { maxLines=2 })
        // Uses "role_label" when present. Otherwise it capitalizes the first letter of "role", so
        // "teacher" becomes "Teacher", and an empty role stays empty.
        val role = d.optString("role_label").ifEmpty { d.optString("role").let { if(it.isEmpty())it else it[0].toString().uppercase()+it.substring(1) } }
        col.addView(Ui.text(this, role + d.optString("id_label").let { if (it.isNotEmpty()) "" + it else "" }, 14f, Ui.tint(Color.WHITE,217)))
        row.addView(col, LinearLayout.LayoutParams(0,WRAP_CONTENT,1f))
        box.addView(row)
        // Uses the school name from the response when both the object and its name are present,
        // and falls back to Brand.name otherwise.
        val school = d.optJSONObject("school")?.optString("name")?.ifEmpty { Brand.name } ?: Brand.name
        val sc = Ui.text(this, school.uppercase(), 13f, Ui.tint(Color.WHITE,230))
        sc.maxLines=1; sc.ellipsize=TextUtils.TruncateAt.END
        box.addView(sc, Ui.lp(top=14, ctx=this))
        f.addView(box, FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT))
        return f
    }

    /**
     * Builds a bold heading row. The clickable action text is added only when action is non-null,
     * and tapping it does nothing if onAction is null.
     */
    private fun sectionTitle(text: String, action: String? = null, onAction: (()->Unit)? = null): LinearLayout {
        val r = LinearLayout(this).apply { gravity=Gravity.CENTER_VERTICAL; setPadding(Ui.dp(this@HomeActivity,4), Ui.dp(this@HomeActivity,22), Ui.dp(this@HomeActivity,4), Ui.dp(this@HomeActivity,10)) }
        r.addView(Ui.text(this, text, 22f, Ui.INK, true).apply { typeface = Typeface.create("sans-serif", Typeface.BOLD) }, LinearLayout.LayoutParams(0,WRAP_CONTENT,1f))
        if (action != null) r.addView(Ui.text(this, action, 15.5f, Ui.MAROON, true).apply { setOnClickListener { onAction?.invoke() } })
        return r
    }

    /**
     * The getter builds a new eight-color array on each access. Items are colored by index modulo
     * 8, so the ninth item reuses the first color.
     */
    private val palette: IntArray
        get() = intArrayOf(Ui.MAROON, 0xFF2E8B57.toInt(), 0xFFE07B39.toInt(),
            Ui.RED, 0xFF1F7A8C.toInt(), Ui.GOLD, 0xFF6D4C9F.toInt(), 0xFF3A6EA5.toInt())

    // ---- internal navigation ----
    private fun open(m: JSONObject) {
        // "qr_scan" opens ScanActivity. Every other action, including an empty one, is passed to
        // ListActivity together with the item's title.
        val a = m.optString("action")
        if (a == "qr_scan") {
            startActivity(Intent(this, ScanActivity::class.java))
        } else {
            val it = Intent(this, ListActivity::class.java)
            it.putExtra("action", a)
            it.putExtra("title", m.optString("title"))
            startActivity(it)
        }
    }

    /**
     * Lays items out four per row, starting a new row at indices 0, 4, 8 and so on. A short last
     * row is padded with empty weighted views so its cells keep the same width as full rows. For
     * example, six items give rows of 4 and 2, with rest = 2, so two spacers are added.
     */
    private fun grid(items: List<JSONObject>): LinearLayout {
        val g = Ui.group(this).apply { background = Ui.bg(Color.WHITE, Ui.dp(this@HomeActivity,22)); setPadding(Ui.dp(this@HomeActivity,6), Ui.dp(this@HomeActivity,18), Ui.dp(this@HomeActivity,6), Ui.dp(this@HomeActivity,6)) }
        val per = 4; var rowBox: LinearLayout? = null
        items.forEachIndexed { i, m ->
            if (i % per == 0) { rowBox = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }; g.addView(rowBox, Ui.lp(bottom = 14, ctx = this)) }
            val cell = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
            val sq = Ui.squircle(this, m.optString("icon",""), palette[i % palette.size], 60)
            sq.elevation = Ui.dp(this@HomeActivity, 2).toFloat(); cell.addView(sq)
            cell.addView(Ui.text(this, m.optString("title"), 13f, Ui.INK).apply { gravity = Gravity.CENTER; maxLines = 2 }, Ui.lp(top = 8, ctx = this))
            cell.setOnClickListener { open(m) }
            // rowBox is always set by the time a cell is added, because index 0 creates the first
            // row.
            rowBox!!.addView(cell, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        val rest = items.size % per
        // With no items, rest is 0, so no spacer is added and the group stays empty.
        if (rest != 0) for (k in rest until per) rowBox!!.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
        return g
    }

    /**
     * Places stats two per row, with 5dp margins on the inner sides that make a 10dp gap. With an
     * odd count the last row gets a spacer; for example, three stats give [0, 1] and [2, spacer].
     * Each value is colored by its palette index.
     */
    private fun statsBlock(content: LinearLayout, stats: JSONArray) {
        var rowBox: LinearLayout? = null
        for (i in 0 until stats.length()) {
            if (i % 2 == 0) { rowBox = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }; content.addView(rowBox, Ui.lp(bottom = 10, ctx = this)) }
            val s = stats.getJSONObject(i)
            val c = Ui.card(this).apply { background = Ui.bg(Color.WHITE, Ui.dp(this@HomeActivity,18)); setPadding(Ui.dp(this@HomeActivity,14), Ui.dp(this@HomeActivity,12), Ui.dp(this@HomeActivity,14), Ui.dp(this@HomeActivity,14)) }
            c.addView(Ui.text(this, s.optString("label"), 13f, Ui.GRAY))
            c.addView(Ui.text(this, s.optString("value"), 20f, palette[i % palette.size], true), Ui.lp(top = 2, ctx = this))
            rowBox!!.addView(c, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { setMargins(if (i%2==0) 0 else Ui.dp(this@HomeActivity,5), 0, if (i%2==0) Ui.dp(this@HomeActivity,5) else 0, 0) })
        }
        if (stats.length() % 2 == 1) rowBox!!.addView(View(this), LinearLayout.LayoutParams(0,1,1f))
    }

    /**
     * Draws in this order: the welcome card, an update card if one applies, an Overview section if
     * there are stats, Quick Actions from every menu item whatever its tab, and the Notices
     * section.
     */
    private fun homePage(content: LinearLayout, d: JSONObject) {
        content.addView(welcomeCard(d))
        updateCard(content, d.optJSONObject("app"))
        val stats = d.optJSONArray("stats")
        if (stats != null && stats.length() > 0) { content.addView(sectionTitle("Overview")); statsBlock(content, stats) }
        val all = mutableListOf<JSONObject>()
        d.optJSONArray("menu")?.let { m -> for (i in 0 until m.length()) all.add(m.getJSONObject(i)) }
        if (all.isNotEmpty()) { content.addView(sectionTitle("Quick Actions")); content.addView(grid(all)) }

        content.addView(sectionTitle("Notices", "See All") { openNotices() })
        val g = Ui.group(this).apply { background = Ui.bg(Color.WHITE, Ui.dp(this@HomeActivity,22)) }
        val n = notices
        if (n == null || n.length() == 0) {
            val r = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(Ui.dp(this@HomeActivity,16), Ui.dp(this@HomeActivity,16), Ui.dp(this@HomeActivity,16), Ui.dp(this@HomeActivity,16)) }
            r.addView(Ui.text(this, "", 20f, Ui.GRAY).apply { gravity=Gravity.CENTER; background = Ui.bg(0xFFF0ECEA.toInt(), Ui.dp(this@HomeActivity,14)) }, LinearLayout.LayoutParams(Ui.dp(this,52), Ui.dp(this,52)))
            r.addView(Ui.text(this, "   " + if (n == null) "Loading notices..." else "No notices yet", 16f, Ui.GRAY))
            g.addView(r)
        } else {
            // At most three notices are previewed, and "See All" or tapping any row opens the full
            // list.
            val show = minOf(3, n.length())
            for (i in 0 until show) {
                val o = n.getJSONObject(i)
                if (i > 0) g.addView(Ui.separator(this, 66))
                // A notice counts as urgent when its badge text is non-empty and is not the
                // literal text "null"; urgent notices get a red marker instead of gold.
                val urgent = !o.optString("badge").let { if (it=="null") "" else it }.isEmpty()
                val avv = Ui.squircle(this, "", if (urgent) Ui.RED else Ui.GOLD, 38)
                // Line breaks in the summary become spaces, and summaries longer than 70
                // characters are cut to the first 70.
                val desc = o.optString("sub").replace("\n", " ").let { if (it.length > 70) it.take(70)+"" else it }
                g.addView(Ui.listRow(this, avv, o.optString("title"), desc, o.optString("right"), false).apply {
                    setOnClickListener { openNotices() } })
            }
        }
        content.addView(g)
    }

    /**
     * Shows the tab's items twice, as an icon grid and then as a full list under "All". A tab with
     * no items shows only a placeholder message.
     */
    private fun sectionPage(content: LinearLayout, key: String) {
        val items = itemsOf(key)
        if (items.isEmpty()) { content.addView(Ui.text(this, "Nothing here yet.", 15f, Ui.GRAY)); return }
        content.addView(grid(items))
        content.addView(Ui.caption(this, "All"))
        val g = Ui.group(this).apply { background = Ui.bg(Color.WHITE, Ui.dp(this@HomeActivity,18)) }
        items.forEachIndexed { i, m ->
            if (i > 0) g.addView(Ui.separator(this, 62))
            val view = Ui.squircle(this, m.optString("icon",""), palette[i % palette.size], 34)
            g.addView(Ui.listRow(this, view, m.optString("title"), "", "", true).apply { setOnClickListener { open(m) } })
        }
        content.addView(g)
    }

    /**
     * Lists the More items, then an Account group with Change Password and Logout, then the brand
     * name and installed version. If the package lookup throws, the version stays empty.
     */
    private fun morePage(content: LinearLayout, d: JSONObject) {
        updateCard(content, d.optJSONObject("app"))
        val items = itemsOf("more")
        if (items.isNotEmpty()) {
            val g = Ui.group(this).apply { background = Ui.bg(Color.WHITE, Ui.dp(this@HomeActivity,18)) }
            items.forEachIndexed { i, m ->
                if (i > 0) g.addView(Ui.separator(this, 62))
                val view = Ui.squircle(this, m.optString("icon",""), palette[i % palette.size], 34)
                g.addView(Ui.listRow(this, view, m.optString("title"), "", "", true).apply { setOnClickListener { open(m) } })
            }
            content.addView(g)
        }
        content.addView(Ui.caption(this, "Account"))
        val acct = Ui.group(this).apply { background = Ui.bg(Color.WHITE, Ui.dp(this@HomeActivity,18)) }
        acct.addView(Ui.listRow(this, Ui.squircle(this, "", Ui.GOLD, 34), "Change Password", "", "", true).apply { setOnClickListener { changePassword() } })
        acct.addView(Ui.separator(this, 62))
        acct.addView(Ui.listRow(this, Ui.squircle(this, "", Ui.RED, 34), "Logout", "", "", false, Ui.RED).apply {
            // The callback ignores both its result and its error and always clears the local
            // session and returns to login.
            setOnClickListener { Api.call("logout") { _, _ -> logout() } } })
        content.addView(acct)
        var ver: String? = ""; try { ver = packageManager.getPackageInfo(packageName, 0).versionName } catch (e: Exception) {}
        content.addView(Ui.text(this, Brand.name + "" + ver, 12f, Ui.GRAY).apply { gravity = Gravity.CENTER }, Ui.lp(top = 22, ctx = this))
    }

    private fun openNotices() {
        // Opens the same ListActivity used by menu items, with the fixed "notices" action.
        val it = Intent(this, ListActivity::class.java); it.putExtra("action","notices")
        it.putExtra("title","Notices"); startActivity(it)
    }

    /**
     * Adds a tappable card only when "app" has both a version and a url and that version is newer
     * than the installed one. For example, a latest version of "1.10" beats an installed "1.9",
     * because the second parts compare as 10 against 9. If no app can open the link, a toast is
     * shown instead.
     */
    private fun updateCard(content: LinearLayout, app: JSONObject?) {
        app ?: return
        val latest = app.optString("version"); val url = app.optString("url")
        var mine = ""; try { mine = packageManager.getPackageInfo(packageName, 0).versionName ?: "" } catch (e: Exception) {}
        // The card is skipped entirely when the installed version cannot be read and is then
        // treated as empty only if the server version is not above all zeros.
        if (latest.isEmpty() || url.isEmpty() || !newer(latest, mine)) return
        val c = Ui.card(this).apply { background = Ui.gradient(Ui.GOLD, Ui.darker(Ui.GOLD,0.85f), Ui.dp(this@HomeActivity,18)); setPadding(Ui.dp(this@HomeActivity,16), Ui.dp(this@HomeActivity,12), Ui.dp(this@HomeActivity,16), Ui.dp(this@HomeActivity,12)) }
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(Ui.text(this, "New app version $latest", 15f, Color.WHITE, true))
        col.addView(Ui.text(this, app.optString("notes").ifEmpty { "Tap to download the update" }, 12f, Ui.tint(Color.WHITE,221)))
        row.addView(col, LinearLayout.LayoutParams(0,WRAP_CONTENT,1f))
        row.addView(Ui.text(this, "Update \u203a", 14f, Color.WHITE, true))
        c.addView(row)
        c.setOnClickListener { try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Exception) { Ui.toast(this, "Cannot open the link") } }
        content.addView(c, Ui.lp(top = 12, ctx = this))
    }

    // true if dotted version a is higher than b; non-digits are ignored and missing parts count as 0
    private fun newer(a: String, b: String): Boolean {
        // Example: "v1.3" against "1.2.9" parses to [1, 3] and [1, 2, 9], and the second part
        // decides because 3 > 2. "2.0" against "2" parses to [2, 0] and [2], and since the missing
        // part counts as 0 they are equal, so the result is false.
        fun p(v: String) = v.trim().split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val x = p(a); val y = p(b); val n = maxOf(x.size, y.size)
        for (i in 0 until n) { val xi = x.getOrElse(i){0}; val yi = y.getOrElse(i){0}; if (xi != yi) return xi > yi }
        return false
    }

    /**
     * Shows a dialog with two masked fields and sends their text as typed, under "old_password"
     * and "new_password". The toast reports success, or the error text returned by the call.
     */
    private fun changePassword() {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(this@HomeActivity,20), Ui.dp(this@HomeActivity,8), Ui.dp(this@HomeActivity,20), 0) }
        val old = EditText(this).apply { hint = "Current password"; inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val nw = EditText(this).apply { hint = "New password (min 6)"; inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD }
        box.addView(old); box.addView(nw)
        AlertDialog.Builder(this).setTitle("Change Password").setView(box)
            .setPositiveButton("Save") { _, _ ->
                val body = JSONObject().put("old_password", old.text.toString()).put("new_password", nw.text.toString())
                Api.call("change_password", body = body) { r, e -> Ui.toast(this, if (r != null) "Password changed." else (e ?: "Error")) }
            }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * finish removes this screen so back from the login screen cannot return to the signed-out
     * home.
     */
    internal fun logout() { Api.logoutLocal(); startActivity(Intent(this, LoginActivity::class.java)); finish() }
}
