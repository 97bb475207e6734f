/*
 * Gives each test a new server whose address is written into the app's preferences before any
 * screen starts, and offers helpers that play the user's part. Api answers are posted to the main
 * looper from worker threads, so the helpers poll by running the looper (waitFor) instead of
 * assuming an answer is in. Screens are read as the ordered list of visible texts, views are found
 * by text and tapped, and each activity a screen starts is launched by hand through opened.
 */
package com.talsaza.school

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.SchoolServer

/** Starts a fresh stand-in server for each test and drives the app's screens as a user would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: SchoolServer

    @Before fun startServer() {
        server = SchoolServer(0).start()
        // commit writes at once, so the test's first Api.call reads this address.
        RuntimeEnvironment.getApplication().getSharedPreferences("school", 0).edit()
            .putString("server", "http://127.0.0.1:${server.port}/").commit()
    }

    @After fun stopServer() = server.stop()

    /**
     * setClassName fills the component as the system would; setup drives the activity through to
     * resumed and visible.
     */
    fun <T : Activity> launch(c: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(c, intent.setClassName(RuntimeEnvironment.getApplication(), c.name)).setup().get()

    /** Runs the main looper until the condition holds, as the answers of the server come in. */
    fun waitFor(what: String, cond: () -> Boolean) {
        // Ten seconds before the test fails with the description.
        val end = System.currentTimeMillis() + 10000
        while (true) {
            // Runs every callback posted so far, Api's answers included.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            // The pause lets pool threads finish their requests.
            Thread.sleep(15)
        }
    }

    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        // Blank texts are kept, so offsets such as indexOf(name) + 2 in the tests count empty
        // views too.
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    fun screen(a: Activity) = texts(a.window.decorView)

    fun waitForText(a: Activity, text: String) = waitFor("\"$text\" on ${a.javaClass.simpleName}: ${screen(a)}") { text in screen(a) }

    /**
     * Pre-order walk that includes v itself and, unlike texts, ignores visibility.
     */
    fun <T : View> all(v: View, c: Class<T>): List<T> =
        (if (c.isInstance(v)) listOf(c.cast(v)) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), c) } else emptyList())

    /** Taps the nearest clickable view holding the given text. */
    fun tap(root: View, text: String) {
        var v: View = all(root, TextView::class.java).firstOrNull { it.text.toString() == text } ?: error("no \"$text\" in ${texts(root)}")
        // Climbs from the label to the nearest ancestor with a click listener, such as a row whose
        // child shows the text.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    fun tap(a: Activity, text: String) = tap(a.window.decorView, text)

    /** The activity that the given one started, launched as the system would. */
    fun opened(a: Activity): Activity {
        // Peeking leaves the intent queued; nextStartedActivity then takes it, so a later opened
        // sees the following one.
        waitFor("an activity started by ${a.javaClass.simpleName}") { shadowOf(a).peekNextStartedActivity() != null }
        val i = shadowOf(a).nextStartedActivity
        return launch(Class.forName(i.component!!.className).asSubclass(Activity::class.java), i)
    }

    fun waitToast(text: String) = waitFor("toast \"$text\", not \"${ShadowToast.getTextOfLatestToast()}\"") { ShadowToast.getTextOfLatestToast() == text }

    /** Presses the dashboard's refresh button. */
    fun refresh(home: HomeActivity) = all(home.window.decorView, ImageView::class.java)
        .first { shadowOf(it.drawable).createdFromResId == R.drawable.ic_refresh }.let { (it.parent as View).performClick() }

    /** Fills the latest dialog's fields in order, then presses its positive button. */
    fun answerDialog(vararg values: String) {
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // zip stops at the shorter list: extra fields keep their text, and no values means only
        // the button is pressed.
        all(d.window!!.decorView, EditText::class.java).zip(values).forEach { (f, v) -> f.setText(v) }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    fun signInScreen(user: String, pass: String): LoginActivity {
        val login = launch(LoginActivity::class.java)
        // Destructuring takes the first two fields in view order: username, then password.
        val (u, p) = all(login.window.decorView, EditText::class.java)
        u.setText(user); p.setText(pass)
        tap(login, "Sign In")
        return login
    }

    /** Signs in through LoginActivity and returns the dashboard once its notices have come. */
    fun signIn(user: String = "admin", pass: String = "admin123"): HomeActivity {
        val home = opened(signInScreen(user, pass)) as HomeActivity
        // Waits for the notices heading and for every "Loading" placeholder to be gone.
        waitFor("the dashboard") { "Notices" in screen(home) && screen(home).none { "Loading" in it } }
        return home
    }
}
