/*
 * Builds a list screen driven by the server's reply. onCreate reads an action name and a JSON
 * params object from the intent, lays out a header over a scrolling column, and calls load; load
 * asks Api for that action and passes the reply to show. show draws the search box and the filter
 * spinners only once, guarded by flags, but redraws the notice button, photo, summary and rows
 * into list on every reply. Searches, filter changes and posted notices all change the shared
 * params map or call load again, so each request carries the user's current choices. Tapping a row
 * that has a "next" object opens a screen chosen by that object's action.
 */
package com.talsaza.school

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reusable list screen. Renders whatever the API returned: photo, summary,
 * optional search box, optional class/section filters, rows (tap to drill down)
 * and an optional "Post Notice" button.
 */
class ListActivity : AppCompatActivity() {

    /**
     * Root column. The header is at index 0 and the ScrollView is the last child. The search box
     * and filter bar are inserted by index between them, so those inserts depend on this order.
     */
    private lateinit var holder: LinearLayout
    /**
     * Content column inside the ScrollView, cleared at the start of every load.
     */
    private lateinit var list: LinearLayout
    private lateinit var action: String
    /**
     * Sent with every call. It starts from the intent's params and gains q, class_id and
     * section_id as the user searches or filters.
     */
    private val params = HashMap<String, String>()
    private var search: EditText? = null
    /**
     * These flags keep the search box and filter bar from being added again, because show runs
     * after every load.
     */
    private var searchAdded = false
    private var filtersAdded = false
    private var canAddNotice = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Api.init(this)
        // Falls back to the "notices" action when the intent carries none.
        action = intent.getStringExtra("action") ?: "notices"
        // Every value is stored through optString, so numbers or booleans in the intent JSON
        // become text here.
        intent.getStringExtra("params")?.let {
            val o = JSONObject(it)
            val i = o.keys()
            while (i.hasNext()) { val k = i.next(); params[k] = o.optString(k) }
        }
        holder = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The header sits at index 0; the search box is later inserted at index 1, directly
            // below it.
            addView(Ui.header(this@ListActivity, intent.getStringExtra("title") ?: "", null))
        }
        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@ListActivity, 16), Ui.dp(this@ListActivity, 6),
                Ui.dp(this@ListActivity, 16), Ui.dp(this@ListActivity, 28))
        }
        val sv = ScrollView(this).apply { addView(list) }
        // A height of 0 with weight 1 lets the ScrollView take whatever space remains under the
        // header and any bars added later.
        holder.addView(sv, Ui.lp(h = 0).apply { weight = 1f })
        setContentView(holder)
        load()
    }

    fun load() {
        // The "Loading..." text stays until the reply arrives; the callback clears the list again
        // before drawing.
        list.removeAllViews()
        list.addView(Ui.text(this, "Loading...", 14f, Ui.SOFT))
        Api.call(action, params) { res, err ->
            list.removeAllViews()
            if (res == null) {
                // An "AUTH" failure starts sign-in and leaves the list empty instead of showing a
                // message.
                if (err == "AUTH") { Api.signIn(this); return@call }
                list.addView(Ui.text(this, err ?: "Error", 15f, Ui.RED))
                return@call
            }
            show(res)
        }
    }

    private fun show(res: JSONObject) {
        // Search box (drawn once, placed under the header)
        if (res.optBoolean("search") && !searchAdded) {
            searchAdded = true
            val e = EditText(this).apply {
                hint = "🔍  Search name / admission no"
                isSingleLine = true
                textSize = 16f
                background = Ui.bg(0xFFE3E3E8.toInt(), Ui.dp(this@ListActivity, 10))
                setPadding(Ui.dp(this@ListActivity, 12), Ui.dp(this@ListActivity, 9), Ui.dp(this@ListActivity, 12), Ui.dp(this@ListActivity, 9))
                // Pressing the keyboard action stores the trimmed text as q and reloads; an empty
                // box sends q as an empty string.
                setOnEditorActionListener { _, _, _ ->
                    params["q"] = text.toString().trim(); load(); true
                }
            }
            // Index 1 puts the box under the header and above the filter bar, which is inserted
            // just before the ScrollView.
            holder.addView(e, 1, Ui.lp(l = 16, t = 2, r = 16, b = 6, ctx = this))
            search = e
        }

        // Class/section filters (drawn once)
        val flt = res.optJSONObject("filters")
        if (flt != null && !filtersAdded) addFilters(flt)

        // Post-notice button when allowed
        canAddNotice = res.optBoolean("can_add")
        if (canAddNotice) {
            val b = Ui.primaryButton(this, "+ Post Notice")
            b.setOnClickListener { addNotice() }
            list.addView(b, Ui.lp(b = 10, ctx = this))
        }

        val photo = res.optString("photo")
        // For a JSON null value, optString returns the text "null", so that text is treated the
        // same as a missing photo.
        if (photo.isNotEmpty() && photo != "null") {
            val iv = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = Ui.bg(Color.WHITE, Ui.dp(this@ListActivity, 14))
                outlineProvider = ViewOutlineProvider.BACKGROUND
                clipToOutline = true
            }
            val ph = LinearLayout(this).apply {
                gravity = android.view.Gravity.CENTER_HORIZONTAL
                addView(iv, LinearLayout.LayoutParams(Ui.dp(this@ListActivity, 110), Ui.dp(this@ListActivity, 130)))
            }
            list.addView(ph, Ui.lp(t = 4, b = 12, ctx = this))
            // The image is set only when a bitmap comes back; otherwise the rounded frame stays
            // blank.
            Api.loadBitmap(photo) { b -> if (b != null) iv.setImageBitmap(b) }
        }
        val summary = res.optString("summary")
        if (summary.isNotEmpty()) {
            val s = Ui.card(this)
            s.addView(Ui.text(this, summary, 15.5f, Ui.MAROON, true))
            list.addView(s, Ui.lp(b = 10, ctx = this))
        }

        val rows = res.optJSONArray("rows")
        // A missing or empty rows array shows a placeholder and stops here, after the photo and
        // summary have already been drawn.
        if (rows == null || rows.length() == 0) {
            list.addView(Ui.text(this, "Nothing to show.", 14f, Ui.SOFT))
            return
        }
        val grp = Ui.group(this)
        for (i in 0 until rows.length()) {
            val r = rows.getJSONObject(i)
            // Same null-text handling as the photo: a JSON null badge becomes an empty string.
            var badge = r.optString("badge"); if (badge == "null") badge = ""
            val next = r.optJSONObject("next")
            val row = Ui.listRow(this,
                Ui.avatar(this, r.optString("title"),
                    if (badge.isNotEmpty()) Ui.badgeColor(badge) else Ui.MAROON, 36),
                r.optString("title"), r.optString("sub"), r.optString("right"), false)
            if (badge.isNotEmpty()) {
                // Inserting at row.childCount appends the chip after the row's existing views.
                row.addView(Ui.chip(this, badge, Ui.badgeColor(badge)),
                    row.childCount, Ui.lp(w = WRAP_CONTENT, l = 8, ctx = this))
            }
            // Only rows with a next object get a chevron and a click listener; other rows do
            // nothing when tapped.
            if (next != null) {
                val ch = Ui.text(this, "›", 22f, 0xFFC4C4C7.toInt(), false)
                ch.setPadding(Ui.dp(this, 8), 0, 0, Ui.dp(this, 2))
                row.addView(ch)
                row.setOnClickListener { open(next, r.optString("title")) }
            }
            // A separator goes before every row except the first, so n rows get n-1 separators.
            if (i > 0) grp.addView(Ui.separator(this, 62))
            grp.addView(row)
        }
        list.addView(grp, Ui.lp(t = 4, ctx = this))
    }

    private fun addFilters(f: JSONObject) {
        filtersAdded = true
        // Missing arrays become empty, which leaves only the "All" entries.
        val cls = f.optJSONArray("classes") ?: JSONArray()
        val secs = f.optJSONArray("sections") ?: JSONArray()
        val clsIds = ArrayList<Int>(); val clsNames = ArrayList<String>()
        // Spinner positions map to clsIds by index. Position 0 is "All Classes" with id 0, so
        // picking the second real class (position 2) sends clsIds[2].
        clsIds.add(0); clsNames.add("All Classes")
        for (i in 0 until cls.length()) { val o = cls.getJSONObject(i); clsIds.add(o.optInt("id")); clsNames.add(o.optString("name")) }
        val secIds = ArrayList<Int>()

        val bar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val sc = Spinner(this); val ss = Spinner(this)
        sc.background = Ui.bg(Color.WHITE, Ui.dp(this, 10), 0xFFE5D9D5.toInt(), Ui.dp(this, 1))
        ss.background = Ui.bg(Color.WHITE, Ui.dp(this, 10), 0xFFE5D9D5.toInt(), Ui.dp(this, 1))
        sc.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, clsNames)
        // Ignore the initial selection callbacks fired while the spinners are laid out
        var ready = false
        sc.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                if (!ready) return
                // A class change drops section_id and rebuilds the section list for that class
                // before reloading. Choosing "All Classes" sends class_id "0".
                params["class_id"] = clsIds[pos].toString(); params.remove("section_id")
                fillSections(secIds, secs, ss, clsIds[pos]); load()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        ss.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Ignores any position beyond the current secIds, which fillSections may have just
                // replaced.
                if (!ready || pos >= secIds.size) return
                val sid = secIds[pos].toString()
                // Reloads only on a real change. For example, sid "5" while section_id is already
                // "5" is skipped, and sid "0" while no section is set is also skipped, so
                // returning to "All Sections" after a class change does not load a second time.
                if (params["section_id"] != sid && (sid != "0" || params["section_id"] != null)) { params["section_id"] = sid; load() }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        // The first fill uses class 0, so the list holds "All Sections" plus only the sections
        // whose class_id is 0.
        fillSections(secIds, secs, ss, 0)
        bar.addView(sc, LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1f))
        bar.addView(View(this), LinearLayout.LayoutParams(Ui.dp(this, 8), 1))
        bar.addView(ss, LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1f))
        // insert just before the ScrollView, which is the last child of holder
        holder.addView(bar, holder.childCount - 1, Ui.lp(l = 16, t = 6, r = 16, b = 6, ctx = this))
        // Posted to run later on the UI thread, so selection callbacks delivered before then
        // return early.
        bar.post { ready = true }
    }

    private fun fillSections(secIds: ArrayList<Int>, secs: JSONArray, ss: Spinner, classId: Int) {
        secIds.clear()
        val secNames = ArrayList<String>()
        secIds.add(0); secNames.add("All Sections")
        // Keeps only the sections whose class_id equals the chosen class; secIds and secNames stay
        // aligned by index.
        for (i in 0 until secs.length()) { val o = secs.getJSONObject(i); if (o.optInt("class_id") == classId) { secIds.add(o.optInt("id")); secNames.add(o.optString("name")) } }
        ss.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, secNames)
        // Disabled when "All Sections" is the only entry.
        ss.isEnabled = secNames.size > 1
    }

    private fun open(next: JSONObject, title: String) {
        val na = next.optString("action"); val np = next.optJSONObject("params") ?: JSONObject()
        // Known actions open their own screens; any other action opens this list screen again with
        // the new action, which allows nested drill-down.
        val it = when (na) {
            "marks_get" -> Intent(this, MarksActivity::class.java)
            "att_get" -> Intent(this, AttendanceActivity::class.java)
            "fee_student" -> Intent(this, FeeActivity::class.java)
            else -> Intent(this, ListActivity::class.java)
        }
        // Params travel as JSON text, which onCreate parses back into the map.
        it.putExtra("action", na); it.putExtra("params", np.toString()); it.putExtra("title", title)
        startActivity(it)
    }

    private fun addNotice() {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@ListActivity, 20), Ui.dp(this@ListActivity, 8), Ui.dp(this@ListActivity, 20), 0)
        }
        val t = EditText(this).apply { hint = "Title" }
        val b = EditText(this).apply { hint = "Message"; minLines = 3 }
        val urgent = CheckBox(this).apply { text = "Urgent" }
        box.addView(t); box.addView(b); box.addView(urgent)
        // The dialog's Title, Message and Urgent fields are read only when Post is pressed.
        AlertDialog.Builder(this).setTitle("Post Notice").setView(box)
            .setPositiveButton("Post") { _, _ ->
                val body = JSONObject().put("title", t.text.toString()).put("body", b.text.toString())
                    .put("urgent", if (urgent.isChecked) 1 else 0)
                // Urgent is sent as 1 or 0. On success a toast is shown and the list reloads; on
                // failure the error text is shown, or "Error" when there is none.
                Api.call("notice_add", body = body) { r, e ->
                    if (r != null) { Ui.toast(this, "Notice posted."); load() } else Ui.toast(this, e ?: "Error")
                }
            }.setNegativeButton("Cancel", null).show()
    }
}
