/*
 * Scans QR codes from student ID cards and posts each one to the "qr_attendance" API, showing the
 * results in a running log. onCreate builds the screen and, only on first creation, opens the
 * scanner. The result callback passes a scanned code to send, while a cancelled scan just updates
 * the status. send writes the reply or error into the status, counter and log, then reopens the
 * scanner after 1.2 s, so scanning repeats until the user cancels or the screen closes.
 */
package com.talsaza.school

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * QR attendance scanner. Each launch of the ZXing scanner activity opens the
 * camera once and closes after a scan, so it is relaunched after every result
 * to keep scanning continuously.
 */
class ScanActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before the first launch, so the scanner callback and send can rely on
     * them being set.
     */
    private lateinit var status: TextView
    private lateinit var counter: TextView
    private lateinit var log: LinearLayout
    /**
     * Counts first-time marks for this activity instance only; it is not saved, so it restarts at
     * zero if the screen is recreated.
     */
    private var count = 0

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started; a null contents means no code was read.
     */
    private val scanner = registerForActivityResult(ScanContract()) { r ->
        val code = r.contents
        if (code == null) {
            // closed without a scan (back button / camera stopped) — stay put
            status.text = "Scanning stopped. Tap the button to scan again."
            status.setTextColor(Ui.SOFT)
        } else {
            send(code)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Api.init(this)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(Ui.header(this, "QR Attendance", "Scan student ID cards"))

        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@ScanActivity, 16), Ui.dp(this@ScanActivity, 14),
                Ui.dp(this@ScanActivity, 16), Ui.dp(this@ScanActivity, 24))
        }

        // counter + status
        val top = Ui.card(this)
        counter = Ui.text(this, "0", 30f, Ui.MAROON, true)
        top.addView(Ui.text(this, "Marked present now", 13f, Ui.SOFT))
        top.addView(counter)
        status = Ui.text(this, "Point the camera at the QR code on the ID card.", 14f, Ui.SOFT)
        top.addView(status, Ui.lp(top = 6, ctx = this))
        body.addView(top)

        val btn = Ui.primaryButton(this, "📷  Scan ID Card")
        btn.setOnClickListener { startScan() }
        body.addView(btn, Ui.lp(top = 12, ctx = this))

        body.addView(Ui.caption(this, "Scanned"))
        log = Ui.group(this)
        body.addView(log)

        val sv = ScrollView(this).apply { addView(body) }
        // A height of 0 with weight 1 makes the scroll area fill whatever space the header leaves.
        root.addView(sv, Ui.lp(height = 0).apply { weight = 1f })
        setContentView(root)

        if (savedInstanceState == null) startScan()   // open the camera on first launch, so a recreated screen stacks no second scanner
    }

    private fun startScan() {
        val o = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("Scan the QR code on the student ID card")
            setBeepEnabled(true)
            setOrientationLocked(false)
        }
        scanner.launch(o)
    }

    private fun send(code: String) {
        status.text = "Checking..."
        status.setTextColor(Ui.SOFT)
        Api.call("qr_attendance", body = JSONObject().put("code", code)) { res, err ->
            if (err == "AUTH") { Api.signIn(this); return@call }
            if (res == null) {
                status.text = err ?: "Error"; status.setTextColor(Ui.RED)
                addRow("✕", err ?: "Error", "", Ui.RED)
            } else {
                val already = res.optBoolean("already")
                val color = if (already) 0xFFE07B39.toInt() else 0xFF2E8B57.toInt()
                // Example: scanning the same card twice gives already=false and then already=true,
                // so the counter goes 0→1 and stays at 1, and the second row is marked "•".
                if (!already) { count++; counter.text = "$count" }
                status.text = "${res.optString("name")}  ·  ${res.optString("message")}"
                status.setTextColor(color)
                addRow(if (already) "•" else "✓",
                    res.optString("name"), "${res.optString("class")}  ·  ${res.optString("admission_no")}", color)
            }
            // re-open the scanner after a short pause (one-shot API), unless this screen has gone
            log.postDelayed({ if (!isFinishing && !isDestroyed) startScan() }, 1200)
        }
    }

    private fun addRow(mark: String, title: String, sub: String, color: Int) {
        // New rows go to index 0, so the newest is on top. A separator is inserted first only when
        // a row already exists, so it sits between the new row and the previous one.
        if (log.childCount > 0) log.addView(Ui.separator(this, 58), 0)
        // Uses the device clock at the moment of the reply, in 12-hour format; Locale.US keeps the
        // AM/PM text the same on every device.
        val time = SimpleDateFormat("hh:mm a", Locale.US).format(Date())
        val row = Ui.listRow(this, Ui.squircle(this, mark, color, 30), title, sub, time, false)
        log.addView(row, 0)
    }
}
