/*
 * Checks attendance, QR scanning, marks entry, password change and logout end to end against the
 * server, each test from a fresh sign-in. Each flow passes through the screens a user would, and a
 * later screen confirms what an earlier one saved: the day's statuses, the reopened marks form,
 * the results list. Several assertions read a value at a fixed offset after a name in the screen's
 * text list, so they depend on the order in which screens lay out their texts.
 */
package com.talsaza.school

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.zxing.client.android.Intents
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ClassworkTest : AppTestBase() {

    /**
     * Tabs are found by view tag; the item is tapped on the dashboard and the screen it starts is
     * returned.
     */
    private fun section(home: HomeActivity, tab: String, item: String): Activity {
        home.window.decorView.findViewWithTag<View>(tab).performClick()
        tap(home, item)
        return opened(home)
    }

    private fun chip(a: Activity, label: String, student: Int) =
        all(a.window.decorView, TextView::class.java).filter { it.text == label }[student]

    @Test fun markAttendanceSavesAndShowsTheDaysStatuses() {
        val home = signIn()
        val classes = section(home, "attendance", "Mark Attendance")
        waitForText(classes, "Class 6")
        tap(classes, "Class 6")
        val att = opened(classes) as AttendanceActivity
        waitForText(att, "Hina Shah")
        tap(att, "All Present")
        // After All Present, rows 1, 2 and 3 become absent, late and leave while row 0 stays
        // present, four students in all.
        chip(att, "A", 1).performClick(); chip(att, "Lt", 2).performClick(); chip(att, "L", 3).performClick()
        tap(att, "Save")
        waitToast("Attendance saved (4 students).")
        assertTrue(att.isFinishing)

        val day = section(home, "attendance", "Today's Attendance")
        waitForText(day, "Hina Shah")
        val s = screen(day)
        for ((name, badge) in listOf("Ali Raza" to "PRESENT", "Sara Khan" to "ABSENT", "Bilal Ahmed" to "LATE", "Hina Shah" to "LEAVE"))
            // Each badge is the second text after its name.
            assertEquals(badge, s[s.indexOf(name) + 2])
        // A listed student left unmarked reads "Not marked".
        assertEquals("Not marked", s[s.indexOf("Usman Tariq") + 2])

        tap(classes, "Class 6")
        val again = opened(classes)
        waitForText(again, "Hina Shah")
        // The reopened form shows the saved statuses; the test recognises a chosen chip by its
        // white text.
        assertEquals(Color.WHITE, chip(again, "A", 1).currentTextColor)
        assertEquals(Color.WHITE, chip(again, "Lt", 2).currentTextColor)
    }

    @Test fun qrAttendanceMarksPresentOnceAndRefusesAnUnknownCode() {
        val scan = section(signIn("teacher", "teacher123"), "attendance", "QR Attendance") as ScanActivity
        fun scanned(code: String?, turn: Boolean = false) {
            // Each step expects the scanner to have been opened for a result, then answers it: a
            // code comes back as RESULT_OK in Intents.Scan.RESULT, null as a cancel.
            val started = shadowOf(scan).nextStartedActivityForResult
            assertEquals("com.journeyapps.barcodescanner.CaptureActivity", started.intent.component!!.className)
            shadowOf(scan).receiveResult(started.intent, if (code == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
                code?.let { Intent().putExtra(Intents.Scan.RESULT, it) })
            if (code != null) waitFor("the answer to $code") { "Checking..." !in screen(scan) }
            if (turn) scan.recreate()   // the screen turns in the pause before the scanner opens again
            // 1300 ms of looper time lets the delayed reopening of the scanner run, so the next
            // step finds its request.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))   // the scanner opens again, unless the screen turned
        }
        scanned("STU:A1005")
        assertTrue(screen(scan).containsAll(listOf("1", "Usman Tariq  ·  Marked present", "Class 7 A  ·  A1005")))
        // The lower-case code reaches the same student, who is not marked twice: the count stays
        // at 1.
        scanned("stu:a1005")
        assertTrue(screen(scan).containsAll(listOf("1", "Usman Tariq  ·  Already marked present today")))
        scanned("STU:Z9999")
        assertEquals(0xFFC0392B.toInt(), all(scan.window.decorView, TextView::class.java).first { it.text == "Unknown ID card: STU:Z9999" }.currentTextColor)
        assertTrue("1" in screen(scan))
        // A cancel stops the scanning loop until the button is pressed again.
        scanned(null)
        assertTrue("Scanning stopped. Tap the button to scan again." in screen(scan))
        tap(scan, "📷  Scan ID Card")
        scanned("STU:A1001", turn = true)
        // Drains every queued scanner request until none are left.
        val opened = generateSequence { shadowOf(scan).nextStartedActivityForResult }.map { it.intent.component!!.className }
        assertTrue(opened.none { it.endsWith("CaptureActivity") })   // neither the old screen nor the new one
    }

    @Test fun enteredMarksAreKeptAndGiveResults() {
        val home = signIn()
        val rows = section(home, "academics", "Enter Marks")
        waitForText(rows, "Class 6 · English")
        tap(rows, "Class 6 · English")
        val marks = opened(rows) as MarksActivity
        waitForText(marks, "Hina Shah")
        val fields = all(marks.window.decorView, EditText::class.java)
        // Fields are in student order; the fourth one's 150 is out of range, so the first save is
        // refused with a toast and the screen stays.
        listOf("80", "30", "", "150").zip(fields).forEach { (m, f) -> f.setText(m) }
        tap(marks, "Save")
        waitToast("Marks for Hina Shah must be a number from 0 to 100.")
        fields[3].setText("45")
        tap(marks, "Save")
        // Three saved: the empty field is not counted.
        waitToast("Marks saved (3 students).")
        assertTrue(marks.isFinishing)

        tap(rows, "Class 6 · English")
        val again = opened(rows)
        waitForText(again, "Hina Shah")
        assertEquals(listOf("80", "30", "", "45"), all(again.window.decorView, EditText::class.java).map { it.text.toString() })

        val results = section(home, "academics", "Results")
        waitForText(results, "Hina Shah")
        val s = screen(results)
        for ((name, total, badge) in listOf(Triple("Ali Raza", "80 / 100", "PASS"), Triple("Sara Khan", "30 / 100", "FAIL"), Triple("Hina Shah", "45 / 100", "PASS")))
            // Total and badge are the second and third texts after each name.
            assertEquals(listOf(total, badge), s.subList(s.indexOf(name) + 2, s.indexOf(name) + 4))
        assertEquals("No marks yet", s[s.indexOf("Bilal Ahmed") + 2])
    }

    @Test fun changePasswordChecksTheCurrentOneAndTheLength() {
        val home = signIn()
        tap(home, "SM"); tap(home, "Change Password")
        // Both refusals leave the old password in force, so the third try still uses admin123.
        answerDialog("wrong", "newpass1"); waitToast("Current password is wrong.")
        tap(home, "Change Password")
        answerDialog("admin123", "short"); waitToast("New password must be at least 6 characters.")
        tap(home, "Change Password")
        answerDialog("admin123", "newpass1"); waitToast("Password changed.")
        // After the change the old password fails and the new one works.
        waitForText(signInScreen("admin", "admin123"), "Wrong username or password.")
        signIn("admin", "newpass1")
    }

    @Test fun logoutEndsTheSessionAndEveryScreenSendsAnOldOneToSignIn() {
        val home = signIn()
        val old = Api.token
        // "SM" is the label that opens the account menu.
        tap(home, "SM"); tap(home, "Logout")
        assertTrue(opened(home) is LoginActivity)
        assertNull(Api.token)
        // With the session that logout ended put back, each screen's first call must clear the
        // token and lead to sign-in; the "action" extra is there for ListActivity.
        for (screen in listOf(ListActivity::class.java, FeeActivity::class.java, AttendanceActivity::class.java, MarksActivity::class.java)) {
            Api.token = old
            assertTrue(opened(launch(screen, Intent().putExtra("action", "notices"))) is LoginActivity)
            assertNull(Api.token)
        }
    }
}
