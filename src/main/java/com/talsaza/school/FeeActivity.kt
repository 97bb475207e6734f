/*
 * Shows one student's pending fee dues and recent payments, and lets staff collect, delete or
 * reverse them. onCreate reads the student id, builds a header above a scrolling list and calls
 * load, which asks the server for "fee_student" and rebuilds the list from its reply. Each action
 * (collect one, collect all, delete, reverse) opens a confirmation dialog, sends its own request,
 * and on success calls load again so the screen reflects the server's new state. The header is
 * always the first child of root, and load relies on that when it swaps it.
 */
package com.talsaza.school

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class FeeActivity : AppCompatActivity() {
    private lateinit var root: LinearLayout
    private lateinit var list: LinearLayout
    private var studentId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Api.init(this)
        // The id comes from a JSON string extra; if the extra is missing it parses "{}", and
        // optInt then yields 0.
        studentId = JSONObject(intent.getStringExtra("params") ?: "{}").optInt("id")

        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(Ui.header(this, "Collect Fee", "Loading..."))
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(this@FeeActivity, 12), Ui.dp(this@FeeActivity, 12), Ui.dp(this@FeeActivity, 12), Ui.dp(this@FeeActivity, 24)) }
        val sv = ScrollView(this).apply { addView(list) }
        // Zero height with weight 1 makes the ScrollView take all space left under the header.
        root.addView(sv, Ui.lp(height = 0).apply { weight = 1f })
        setContentView(root)
        load()
    }

    fun load() {
        // Cleared before the request so repeated loads never stack duplicate cards; on an error
        // only the message is shown and the "Loading..." header stays.
        list.removeAllViews()
        Api.call("fee_student", mapOf("id" to studentId.toString())) { res, err ->
            if (err == "AUTH") { Api.signIn(this); return@call }
            if (res == null) { list.addView(Ui.text(this, err ?: "Error", 15f, Ui.RED)); return@call }
            // Replace the placeholder header with the student's details
            root.removeViewAt(0)
            // Inserting at index 0 keeps the new header above the ScrollView, so root keeps
            // exactly one header however often load runs.
            root.addView(Ui.header(this, res.optString("title"), res.optString("subtitle")), 0)

            val dues = res.optJSONArray("dues")
            if (dues == null || dues.length() == 0) {
                list.addView(Ui.text(this, "No pending fees.", 15f, Ui.SOFT))
            } else {
                // Amounts are truncated, not rounded, for display: 1250.75 shows as Rs. 1250. A
                // missing total gives NaN, which toLong turns into 0.
                val total = res.optDouble("total").toLong()
                // The total shown here is only passed on to the confirmation message.
                val all = Ui.primaryButton(this, "Collect All  (Rs. $total)")
                all.setOnClickListener { collectAll(total) }
                list.addView(all, Ui.lp(bottom = 12, ctx = this))
                for (i in 0 until dues.length()) {
                    val d = dues.getJSONObject(i)
                    val card = Ui.card(this)
                    val top = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
                    top.addView(Ui.text(this, d.optString("title"), 16f, Ui.INK, true),
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    top.addView(Ui.text(this, "Rs. ${d.optDouble("balance").toLong()}", 15f, Ui.MAROON, true))
                    card.addView(top)

                    val kind = d.optString("kind")
                    val bottom = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
                    // Only the exact value "Arrear" gives the red "Previous due" chip; every other
                    // kind, including an empty one, shows a green "Current".
                    bottom.addView(Ui.chip(this, if (kind == "Arrear") "Previous due" else "Current",
                        if (kind == "Arrear") Ui.RED else 0xFF2E7D32.toInt()))
                    bottom.addView(Ui.text(this, "  ${d.optString("status")} \u00b7 tap to collect", 12f, Ui.SOFT),
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    val del = Ui.text(this, "Delete", 13f, Ui.RED, true)
                    del.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 6))
                    // Delete has its own click listener, so tapping it takes the click and the
                    // card's pay action does not run.
                    del.setOnClickListener { confirmDelete(d.optInt("id"), d.optString("title")) }
                    bottom.addView(del)
                    card.addView(bottom)
                    // The untruncated balance is passed; pay truncates it only for the prefilled
                    // text.
                    card.setOnClickListener { pay(d.optInt("id"), d.optDouble("balance")) }
                    list.addView(card, Ui.lp(bottom = 8, ctx = this))
                }
            }

            // Reverse links need both this flag and a positive entry id; an entry with no id reads
            // as 0 and gets none.
            val canReverse = res.optBoolean("can_reverse")
            val hist = res.optJSONArray("history")
            if (hist != null && hist.length() > 0) {
                list.addView(Ui.text(this, "Recent payments", 14f, Ui.SOFT, true), Ui.lp(top = 10, bottom = 6, ctx = this))
                for (i in 0 until hist.length()) {
                    val h = hist.getJSONObject(i)
                    val card = Ui.card(this)
                    val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
                    val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                    col.addView(Ui.text(this, h.optString("title"), 14f, Ui.INK, true))
                    col.addView(Ui.text(this, h.optString("sub"), 12f, Ui.SOFT))
                    row.addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    row.addView(Ui.text(this, "Rs. ${h.optDouble("amount").toLong()}", 14f, 0xFF2E7D32.toInt(), true))
                    card.addView(row)
                    if (canReverse && h.optInt("id") > 0) {
                        val rev = Ui.text(this, "Reverse", 13f, Ui.RED, true).apply { gravity = Gravity.END; setPadding(0, Ui.dp(this@FeeActivity, 6), Ui.dp(this@FeeActivity, 2), 0) }
                        rev.setOnClickListener { confirmReverse(h.optInt("id"), h.optString("title"), h.optDouble("amount").toLong()) }
                        card.addView(rev, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                    }
                    list.addView(card, Ui.lp(bottom = 6, ctx = this))
                }
            }
        }
    }

    /**
     * Sends only the student id, so the server decides what is settled; the total appears only in
     * the prompt text.
     */
    private fun collectAll(total: Long) {
        AlertDialog.Builder(this)
            .setTitle("Collect all dues")
            .setMessage("Receive Rs. $total under one receipt?")
            .setPositiveButton("Collect") { _, _ ->
                Api.call("fee_pay_all", body = JSONObject().put("student_id", studentId)) { r, err ->
                    if (r != null) { Ui.toast(this, "Received. Receipt No: ${r.optString("receipt")}"); load() }
                    else Ui.toast(this, err ?: "Error")
                }
            }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * The history entry's id is sent as due_id, and success reloads so the fee shows as unpaid
     * again.
     */
    private fun confirmReverse(dueId: Int, title: String, amount: Long) {
        AlertDialog.Builder(this)
            .setTitle("Reverse payment")
            .setMessage("Reverse the payment of Rs. $amount for \"$title\"? The fee will be unpaid again.")
            .setPositiveButton("Reverse") { _, _ ->
                Api.call("fee_reverse", body = JSONObject().put("due_id", dueId)) { r, err ->
                    if (r != null) { Ui.toast(this, "Payment reversed"); load() }
                    else Ui.toast(this, err ?: "Error")
                }
            }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * On success the list is reloaded, so the deleted due disappears only after the server
     * confirms.
     */
    private fun confirmDelete(dueId: Int, title: String) {
        AlertDialog.Builder(this)
            .setTitle("Delete fee record")
            .setMessage("Delete \"$title\" permanently?")
            .setPositiveButton("Delete") { _, _ ->
                Api.call("fee_delete", body = JSONObject().put("due_id", dueId)) { r, err ->
                    if (r != null) { Ui.toast(this, "Deleted"); load() }
                    else Ui.toast(this, err ?: "Error")
                }
            }
            .setNegativeButton("Cancel", null).show()
    }

    private fun pay(dueId: Int, balance: Double) {
        val box = LinearLayout(this).apply { setPadding(Ui.dp(this@FeeActivity, 20), Ui.dp(this@FeeActivity, 8), Ui.dp(this@FeeActivity, 20), 0) }
        // The field is prefilled with the truncated balance (999.5 becomes "999") and can be
        // edited for a partial or decimal amount.
        val e = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL; setText(balance.toLong().toString()) }
        box.addView(e, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        AlertDialog.Builder(this)
            .setTitle("Amount received (Rs.)")
            .setView(box)
            .setPositiveButton("Collect") { _, _ ->
                val body = JSONObject().put("due_id", dueId).put("amount", e.text.toString().trim())
                // The amount goes as the trimmed text the user typed, without being parsed, so any
                // checks happen on the server; success shows the receipt number and reloads.
                Api.call("fee_pay", body = body) { r, err ->
                    if (r != null) { Ui.toast(this, "Received. Receipt No: ${r.optString("receipt")}"); load() }
                    else Ui.toast(this, err ?: "Error")
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
