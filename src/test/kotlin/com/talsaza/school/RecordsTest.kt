/*
 * Covers notices, student records, fee collection and the clerk's limits, driving the list,
 * profile and fee screens against the server and checking the dashboard's figures after a refresh.
 * Search and filter changes reload the student list while earlier answers may still arrive, so
 * those checks use waitSteady, which needs a condition to keep holding rather than hold once. The
 * fee test walks one student's balance through refused amounts, a part payment, a reversal, a
 * deletion and a full payment, checking the "Collect All" total after each step.
 */
package com.talsaza.school

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import java.time.YearMonth
import java.time.format.DateTimeFormatter

class RecordsTest : AppTestBase() {

    @Test fun noticesListAndTheAdminPostsOne() {
        val home = signIn()
        tap(home, "See All")
        val list = opened(home)
        waitForText(list, "Sports Day")
        assertTrue(screen(list).containsAll(listOf("Winter Vacation", "Fee Deadline", "Parent-Teacher Meeting", "URGENT")))
        tap(list, "+ Post Notice")
        // An empty title is refused with a toast and nothing is posted.
        answerDialog("")
        waitToast("Title is required.")
        tap(list, "+ Post Notice")
        // Ticking the dialog's first box makes the new notice the second one counted as URGENT
        // below.
        all(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, CheckBox::class.java)[0].isChecked = true
        answerDialog("Exam Schedule", "Exams start on Monday.")
        waitToast("Notice posted.")
        waitForText(list, "Exam Schedule")
        val s = screen(list)
        // The new notice is listed above the older ones.
        assertTrue(s.indexOf("Exam Schedule") < s.indexOf("Winter Vacation"))
        assertEquals(2, s.count { it == "URGENT" })
        // The dashboard shows the notice only after a refresh.
        refresh(home)
        waitForText(home, "Exam Schedule")
    }

    @Test fun studentRecordsSearchFilterAndOpenTheProfile() {
        val home = signIn()
        home.window.decorView.findViewWithTag<View>("students").performClick()
        val list = opened(home)
        // The list reloads on each search and filter change; the spinners may report one selection twice.
        fun expect(shows: String, hides: String) = waitSteady("$shows without $hides") { shows in screen(list) && hides !in screen(list) }
        expect("Ali Raza", "Loading...")
        val search = all(list.window.decorView, EditText::class.java)[0]
        // The search is sent through the keyboard's search action, as pressing search would.
        fun find(q: String) { search.setText(q); search.onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        find("sara"); expect("Sara Khan", "Ali Raza")
        find("A1007"); expect("Hamza Iqbal", "Sara Khan")
        find(""); expect("Sara Khan", "Loading...")
        // The first spinner is the class, the second the section.
        val (cls, sec) = all(list.window.decorView, Spinner::class.java)
        cls.setSelection(1); expect("Hina Shah", "Usman Tariq")              // Class 6
        sec.setSelection(2); expect("Bilal Ahmed", "Ali Raza")               // Class 6 B
        cls.setSelection(2); expect("Usman Tariq", "Hina Shah")              // Class 7: the section is reset
        assertEquals(0, sec.selectedItemPosition)
        assertTrue("Ayesha Noor" in screen(list))

        tap(list, "Ayesha Noor")
        val profile = opened(list)
        waitForText(profile, "Ayesha Noor · Class 7 A")
        // The photo comes after the texts, so the test waits for a drawable.
        waitFor("the photo") { all(profile.window.decorView, ImageView::class.java).any { it.drawable != null } }
        assertTrue(screen(profile).containsAll(listOf("A1006", "Noor Din", "UNPAID")))
        tap(profile, "Fees")
        val fee = opened(profile)
        assertTrue(fee is FeeActivity)
        waitForText(fee, "Collect All  (Rs. 6000)")
    }

    /** Waits for the condition, then for it to hold while answers still on their way land. */
    private fun waitSteady(what: String, cond: () -> Boolean) {
        waitFor(what, cond)
        val end = System.currentTimeMillis() + 300
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(15)
            if (!cond()) return waitSteady(what, cond)
        }
    }

    @Test fun feeCollectionPartFullReverseDeleteAndAll() {
        val home = signIn()
        home.window.decorView.findViewWithTag<View>("fees").performClick()
        val list = opened(home)
        waitForText(list, "Bilal Ahmed")
        assertTrue(screen(list).containsAll(listOf("PAID", "PARTIAL", "UNPAID")))
        tap(list, "Bilal Ahmed")
        val fee = opened(list)
        waitForText(fee, "Collect All  (Rs. 5000)")
        // The previous month's fee row, labelled "Tuition Fee " plus that month in "MMM yyyy"
        // form.
        val earlier = "Tuition Fee " + YearMonth.now().minusMonths(1).format(DateTimeFormatter.ofPattern("MMM yyyy"))
        assertTrue(screen(fee).containsAll(listOf("Previous due", "Current", "Rs. 2000", "Recent payments", "Rs. 1000")))

        for ((amount, message) in listOf("" to "Enter the amount received.", "abc" to "The amount must be a number.",
                "0" to "The amount must be more than 0.", "3500" to "The amount is more than the balance of Rs. 3,000.")) {
            tap(fee, earlier); answerDialog(amount); waitToast(message)
        }
        // A part payment of 1000 lowers the total from 5000 to 4000.
        tap(fee, earlier); answerDialog("1000")
        waitToast("Received. Receipt No: R-1005")
        waitForText(fee, "Collect All  (Rs. 4000)")

        // answerDialog with no values only confirms.
        tap(fee, "Reverse"); answerDialog()
        waitToast("Payment reversed")
        // The reversal restores the 1000: back to 5000.
        waitForText(fee, "Collect All  (Rs. 5000)")
        tap(fee, "Delete"); answerDialog()
        waitToast("Deleted")
        // Deleting the previous month's row removes its 3000, leaving 2000 and no "Previous due"
        // section.
        waitForText(fee, "Collect All  (Rs. 2000)")
        assertFalse("Previous due" in screen(fee))
        tap(fee, "Collect All  (Rs. 2000)"); answerDialog()
        // Receipt numbers follow on from R-1005.
        waitToast("Received. Receipt No: R-1006")
        waitForText(fee, "No pending fees.")

        refresh(home)
        // The dashboard's figures change only after a refresh.
        waitForText(home, "Rs. 12,000")
        assertTrue("Rs. 33,000" in screen(home))
    }

    /**
     * A clerk sees neither the post button on notices nor the Reverse action on payments.
     */
    @Test fun aClerkMayNeitherPostNoticesNorReversePayments() {
        val home = signIn("clerk", "clerk123")
        tap(home, "See All")
        val notices = opened(home)
        waitForText(notices, "Sports Day")
        assertFalse("+ Post Notice" in screen(notices))
        home.window.decorView.findViewWithTag<View>("fees").performClick()
        val list = opened(home)
        waitForText(list, "Bilal Ahmed")
        tap(list, "Bilal Ahmed")
        val fee = opened(list)
        waitForText(fee, "Recent payments")
        assertFalse("Reverse" in screen(fee))
    }
}
