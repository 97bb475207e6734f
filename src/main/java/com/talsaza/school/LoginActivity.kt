/*
 * Builds the sign-in form in code, sends the credentials to the "login" action and, on success,
 * stores the token and the school's brand before opening HomeActivity and finishing itself. Empty
 * fields are refused on the spot with no request; a server's error shows in the hidden message
 * line.
 */
package com.talsaza.school

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/** Sign-in screen: the school's mark, name and tagline, username, password and a message line. */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the views: init loads the stored brand that supplies Brand.name and
        // Brand.tagline below, and binds the preferences the token lives in.
        Api.init(this)
        Ui.lightStatus(this)

        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(Ui.dp(this@LoginActivity, 28), Ui.dp(this@LoginActivity, 64), Ui.dp(this@LoginActivity, 28), Ui.dp(this@LoginActivity, 24))
        }
        box.addView(Ui.logo(this, 96))
        box.addView(Ui.text(this, Brand.name, 24f, Ui.MAROON, true).apply { gravity = Gravity.CENTER }, Ui.lp(top = 16, ctx = this))
        box.addView(Ui.text(this, Brand.tagline, 14f, Ui.GRAY).apply { gravity = Gravity.CENTER }, Ui.lp(top = 4, ctx = this))
        val user = Ui.field(this, "Username")
        val pass = Ui.field(this, "Password").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        box.addView(user, Ui.lp(top = 32, ctx = this))
        box.addView(pass, Ui.lp(top = 12, ctx = this))
        val msg = Ui.text(this, "", 14f, Ui.RED).apply { gravity = Gravity.CENTER }
        Ui.visible(msg, false)
        box.addView(msg, Ui.lp(top = 12, ctx = this))
        val go = Ui.primaryButton(this, "Sign In")
        box.addView(go, Ui.lp(top = 20, ctx = this))

        go.setOnClickListener {
            // The username is trimmed; the password is kept exactly as typed.
            val u = user.text.toString().trim(); val p = pass.text.toString()
            if (u.isEmpty() || p.isEmpty()) {
                msg.text = "Enter your username and password."; Ui.visible(msg, true); return@setOnClickListener
            }
            // Disabling the button blocks a second request while one is pending; the callback
            // enables it again on either outcome.
            Ui.visible(msg, false); go.isEnabled = false
            Api.call("login", body = JSONObject().put("username", u).put("password", p)) { res, err ->
                go.isEnabled = true
                if (res == null) { msg.text = err ?: "Error"; Ui.visible(msg, true); return@call }
                // Stored before HomeActivity starts, so that screen's first calls carry it.
                Api.token = res.optString("token")
                Api.saveBrand(res.optJSONObject("school"))
                // finish takes the sign-in screen off the back stack.
                startActivity(Intent(this, HomeActivity::class.java)); finish()
            }
        }
        setContentView(ScrollView(this).apply { setBackgroundColor(Ui.BG); isFillViewport = true; addView(box) })
    }
}
