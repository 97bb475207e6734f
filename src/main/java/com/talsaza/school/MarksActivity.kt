/*
 * Loads the students of one marks row with "marks_get" and saves the entered values with
 * "marks_save", sending the same params both times. The params arrive as a JSON object string in
 * the "params" extra and are copied into a map; each field built for a student is kept under that
 * student's id so Save can read them all. Until the answer comes the header shows a placeholder,
 * which the answer's title and subtitle replace.
 */
package com.talsaza.school

import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

/** Enter marks for one class, subject and exam: the params of the marks row come as the "params" extra. */
class MarksActivity : AppCompatActivity() {

    private lateinit var list: LinearLayout
    private val params = HashMap<String, String>()
    /**
     * LinkedHashMap keeps the order students arrived in; a repeated id keeps only its last field.
     */
    private val fields = LinkedHashMap<Int, EditText>()       // student id -> marks field

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Api.init(this)
        // A missing extra gives an empty object, so both calls go out with no params.
        val p = JSONObject(intent.getStringExtra("params") ?: "{}")
        p.keys().forEach { params[it] = p.optString(it) }

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.addView(Ui.header(this, "Enter Marks", "Loading..."))
        list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        list.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12))
        val sv = ScrollView(this); sv.addView(list)
        // Height 0 with weight 1 lets the list take all the space above the Save bar.
        root.addView(sv, Ui.lp(h = 0).apply { weight = 1f })

        val bar = LinearLayout(this)
        bar.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8))
        bar.setBackgroundColor(Color.WHITE)
        val save = Ui.primaryButton(this, "Save")
        bar.addView(save, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        root.addView(bar)
        setContentView(root)

        save.setOnClickListener {
            // Keys are student ids as strings, values the text entered, for example {"12":"67"}.
            val marks = JSONObject(); fields.forEach { (id, f) -> marks.put(id.toString(), f.text.toString().trim()) }
            save.isEnabled = false
            Api.call("marks_save", params, JSONObject().put("marks", marks)) { r, e ->
                save.isEnabled = true
                // Only success finishes the screen; on failure the entered values stay for another
                // try.
                if (r != null) { Ui.toast(this, "Marks saved (${r.optInt("saved")} students)."); finish() }
                else Ui.toast(this, e ?: "Error")
            }
        }

        Api.call("marks_get", params) { res, err ->
            if (res == null) {
                // "AUTH" means the server no longer accepts the session: Api.signIn clears the
                // token and opens sign-in in a fresh task.
                if (err == "AUTH") { Api.signIn(this); return@call }
                list.addView(Ui.text(this, err ?: "Error", 15f, Ui.RED)); return@call
            }
            // Index 0 is the placeholder header added in onCreate; the new header takes its place.
            root.removeViewAt(0); root.addView(Ui.header(this, res.optString("title"), res.optString("subtitle")), 0)
            // A missing "students" array builds no rows; a missing "max" shows 0 in each hint.
            build(res.optJSONArray("students") ?: JSONArray(), res.optInt("max"))
        }
    }

    private fun build(arr: JSONArray, max: Int) {
        for (i in 0 until arr.length()) {
            val s = arr.getJSONObject(i)
            val card = Ui.card(this)
            card.addView(Ui.text(this, s.optString("name"), 16f, Ui.INK, true))
            card.addView(Ui.text(this, s.optString("sub"), 12f, Ui.SOFT))
            val f = Ui.field(this, "Marks (0 - $max)").apply {
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                // optString gives "" for a student with no mark yet, leaving the field empty.
                setText(s.optString("marks"))
            }
            fields[s.optInt("id")] = f
            card.addView(f, Ui.lp(top = 8, ctx = this))
            list.addView(card, Ui.lp(bottom = 8, ctx = this))
        }
    }
}
