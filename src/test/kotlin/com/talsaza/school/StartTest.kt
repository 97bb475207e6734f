/*
 * Checks the first screens: starting with no session, refused sign-ins, the dashboard's content,
 * link, refresh, tabs and menu, and that the school's brand survives to the next start. Each test
 * has a new server and, where it needs a session, signs in through the real login screen.
 */
package com.talsaza.school

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class StartTest : AppTestBase() {

    @Test fun startWithNoSessionEndsOnSignInWithTheSchoolsMark() {
        // With no token HomeActivity starts LoginActivity straight away.
        val login = opened(launch(HomeActivity::class.java))
        assertTrue(login is LoginActivity)
        val shown = screen(login)
        // The mark shown is the first letter of the name in upper case.
        assertTrue(shown.containsAll(listOf(Brand.name, Brand.tagline, Brand.name.take(1).uppercase(), "Sign In")))
    }

    @Test fun signInRefusesAnEmptyFieldAndAWrongPassword() {
        val empty = signInScreen("admin", "")
        // No waiting needed: the empty-field check runs within the click, and no activity is
        // started.
        assertTrue("Enter your username and password." in screen(empty))
        assertTrue(shadowOf(empty).peekNextStartedActivity() == null)
        val wrong = signInScreen("admin", "nope")
        waitForText(wrong, "Wrong username or password.")
        assertTrue("Sadia Malik" in screen(signIn()))
    }

    @Test fun dashboardShowsTheServersCardsStatsActionsNoticesAndTabs() {
        val home = signIn()
        val s = screen(home)
        assertTrue(s.any { it.startsWith("Assalam-o-Alaikum") })
        assertTrue(s.containsAll(listOf("Sadia Malik", "AdministratorStaff ID S-001", "RIVERSIDE GRAMMAR SCHOOL", "New app version 1.1",
            "Overview", "Fees Collected", "Rs. 10,000", "Outstanding", "Rs. 38,000", "Quick Actions", "Fee Collection", "QR Attendance",
            "Winter Vacation", "Fee Deadline", "Parent-Teacher Meeting", "Home", "Fees", "Academics", "More")))
        assertFalse("Sports Day" in s)

        tap(home, "New app version 1.1")
        val link = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(Uri.parse("http://127.0.0.1:${server.port}/app"), link.data)

        // The refresh button reloads: a payment made meanwhile shows in the figures.
        var paid = false
        // Pays all of student 1's dues directly, outside the open dashboard.
        Api.call("fee_pay_all", body = org.json.JSONObject().put("student_id", 1)) { r, _ -> paid = r != null }
        waitFor("the payment") { paid }
        refresh(home)
        assertEquals("Refreshing...", ShadowToast.getTextOfLatestToast())
        // 10,000 before and 16,000 after: the payment adds 6,000 once the dashboard reloads.
        waitForText(home, "Rs. 16,000")

        home.window.decorView.findViewWithTag<View>("attendance").performClick()
        assertTrue(screen(home).containsAll(listOf("Mark Attendance", "Today's Attendance", "ALL")))
        assertFalse("Overview" in screen(home))
        // Back on another tab returns to the home tab instead of leaving.
        @Suppress("DEPRECATION") home.onBackPressed()
        assertTrue("Overview" in screen(home))

        home.window.decorView.findViewWithTag<View>("students").performClick()
        // The students tab opens another screen with the action "students" rather than switching
        // tabs.
        assertEquals("students", shadowOf(home).nextStartedActivity.getStringExtra("action"))
        tap(home, "SM")
        assertTrue(screen(home).containsAll(listOf("Notices", "Change Password", "Logout")))
    }

    @Test fun theSchoolsBrandRecoloursTheAppAndIsKeptForTheNextStart() {
        signIn()
        assertEquals("Riverside Grammar School", Brand.name)
        assertEquals(Color.parseColor("#1F4E79"), Ui.MAROON)
        assertEquals(Color.parseColor("#E3A72F"), Ui.GOLD)
        // A new start: what was in memory is gone, the stored brand comes back.
        Brand.name = "?"; Ui.MAROON = 0; Brand.logoUrl = null
        // LoginActivity's Api.init reloads the brand from preferences, restoring the name, tagline
        // and colour.
        val login = launch(LoginActivity::class.java)
        assertTrue(screen(login).containsAll(listOf("Riverside Grammar School", "Knowledge · Character · Service")))
        assertEquals(Color.parseColor("#1F4E79"), Ui.MAROON)
        // The logo shows only once its image has loaded.
        waitFor("the school's logo") { all(login.window.decorView, ImageView::class.java).any { it.visibility == View.VISIBLE } }
    }
}
