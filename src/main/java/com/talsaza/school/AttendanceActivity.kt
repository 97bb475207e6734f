/*
 * Builds a screen for marking attendance in one class. It reads class_id from the "params" JSON
 * extra, requests "att_get", and draws one card per student with four status chips. statuses holds
 * each student's current status and chips holds the matching views, and every change goes through
 * set, which updates the map and then repaints that student's chips through paint. Save sends
 * class_id, the date returned by att_get and the whole status map to "att_save", and closes the
 * activity on success.
 */
package com.talsaza.school

import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

/** Mark attendance for one class. */
class AttendanceActivity : AppCompatActivity() {

    private lateinit var list: LinearLayout
    /**
     * Insertion order follows the student order of the att_get response, and the saved status map
     * is written in that order.
     */
    private val statuses = LinkedHashMap<Int, String>()      // student id -> status
    /**
     * Chip index i lines up with options index i, and paint depends on that match.
     */
    private val chips = HashMap<Int, List<TextView>>()       // student id -> chip views
    private var classId = 0
    /**
     * Filled from the att_get response and stays empty until that call succeeds.
     */
    private var date = ""

    // status -> chip label
    private val options = listOf(
        "present" to "P", "absent" to "A", "leave" to "L", "late" to "Lt"
    )
    /**
     * Keyed by the same status strings as options; in paint, a status with no entry here falls
     * back to Ui.MAROON.
     */
    private val colors = mapOf(
        "present" to 0xFF2E8B57.toInt(), "absent" to Ui.RED,
        "leave" to 0xFFE07B39.toInt(), "late" to 0xFFC99A2E.toInt()
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Api.init(this)
        // A missing extra becomes "{}", so optInt leaves classId at 0.
        val p = JSONObject(intent.getStringExtra("params") ?: "{}")
        classId = p.optInt("class_id")

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.addView(Ui.header(this, "Mark Attendance", "Loading..."))
        list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        list.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12))
        val sv = ScrollView(this); sv.addView(list)
        // Height 0 with weight 1 lets the scroll view fill the space left above the button bar.
        root.addView(sv, Ui.lp(h = 0).apply { weight = 1f })

        val bar = LinearLayout(this)
        bar.orientation = LinearLayout.HORIZONTAL
        bar.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8))
        bar.setBackgroundColor(Color.WHITE)
        val all = Ui.primaryButton(this, "All Present").apply { background = Ui.bg(Ui.GOLD, Ui.dp(this@AttendanceActivity, 10)) }
        val save = Ui.primaryButton(this, "Save")
        bar.addView(all, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        bar.addView(save, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = Ui.dp(this@AttendanceActivity, 8) })
        root.addView(bar)
        setContentView(root)

        // Sets every loaded student to present and repaints each one; before att_get returns,
        // statuses is empty, so this does nothing.
        all.setOnClickListener { statuses.keys.toList().forEach { set(it, "present") } }
        save.setOnClickListener {
            // Keys are student ids as strings, for example {"12":"late"}.
            val map = JSONObject(); statuses.forEach { (id, s) -> map.put(id.toString(), s) }
            val body = JSONObject().put("class_id", classId).put("date", date).put("statuses", map)
            // Disabled while the request runs, so repeated taps can't send duplicate saves; the
            // callback enables it again on both outcomes.
            save.isEnabled = false
            Api.call("att_save", body = body) { r, e ->
                save.isEnabled = true
                if (r != null) { Ui.toast(this, "Attendance saved (${r.optInt("saved")} students)."); finish() }
                else Ui.toast(this, e ?: "Error")
            }
        }

        // On failure the error text is shown in the list and no cards or statuses are created.
        Api.call("att_get", mapOf("class_id" to classId.toString())) { res, err ->
            if (err == "AUTH") { Api.signIn(this); return@call }
            if (res == null) { list.addView(Ui.text(this, err ?: "Error", 15f, Ui.RED)); return@call }
            date = res.optString("date")
            // replace the header subtitle via a new header
            root.removeViewAt(0); root.addView(Ui.header(this, res.optString("title"), "Attendance · $date"), 0)
            build(res.optJSONArray("students") ?: JSONArray())
        }
    }

    private fun build(arr: JSONArray) {
        for (i in 0 until arr.length()) {
            val s = arr.getJSONObject(i)
            val id = s.optInt("id")
            // A student with no status field starts as present.
            statuses[id] = s.optString("status", "present")
            val card = Ui.card(this)
            card.addView(Ui.text(this, s.optString("name"), 16f, Ui.INK, true))
            card.addView(Ui.text(this, s.optString("sub"), 12f, Ui.SOFT))
            val row = LinearLayout(this); row.orientation = LinearLayout.HORIZONTAL
            row.setPadding(0, Ui.dp(this, 8), 0, 0)
            val cs = ArrayList<TextView>()
            for ((status, label) in options) {
                val c = Ui.text(this, label, 14f, Ui.SOFT, true)
                c.gravity = android.view.Gravity.CENTER; c.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8))
                // Each chip captures its own student id and status.
                c.setOnClickListener { set(id, status) }
                cs.add(c)
                row.addView(c, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { rightMargin = Ui.dp(this@AttendanceActivity, 6) })
            }
            chips[id] = cs
            card.addView(row)
            list.addView(card, Ui.lp(bottom = 8, ctx = this))
            // Runs after chips[id] is stored, since paint returns early when that entry is
            // missing.
            paint(id)
        }
    }

    private fun set(id: Int, status: String) { statuses[id] = status; paint(id) }

    /**
     * Compares each option with the current status; for example, with "late" the fourth chip gets
     * white text on the late colour and the others get grey text on a light background.
     */
    private fun paint(id: Int) {
        val cur = statuses[id]; val cs = chips[id] ?: return
        options.forEachIndexed { i, (status, _) ->
            val on = status == cur
            cs[i].setTextColor(if (on) Color.WHITE else Ui.SOFT)
            cs[i].background = Ui.bg(if (on) (colors[status] ?: Ui.MAROON) else 0xFFF1EBE8.toInt(), Ui.dp(this, 8))
        }
    }
}
