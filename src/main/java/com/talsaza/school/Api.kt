/*
 * Sends each request to the server on a shared thread pool and hands the outcome back on the main
 * looper, so callers may touch views in their callbacks. Api.init must run first: it binds the
 * preferences that hold the server address, the session token and the stored brand, and every
 * other member reads them. The token is read from preferences on each access, so a sign-in or
 * logout is seen by the very next call.
 */
package com.talsaza.school

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Talks to the school server: POST <server>api/<action>?<params> with the session token, answers
 * on the main thread. An answer with "error" is a failure; "AUTH" means the session is over.
 */
object Api {
    /**
     * lateinit: reaching token, call or any other member that reads prefs before init throws.
     */
    private lateinit var prefs: SharedPreferences
    private val pool = Executors.newCachedThreadPool()

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences("school", Context.MODE_PRIVATE)
        Brand.load(prefs)
    }

    /** The session token kept by LoginActivity; null when signed out. */
    var token: String?
        get() = prefs.getString("token", null)
        set(v) { prefs.edit().putString("token", v).apply() }

    /**
     * Used when the "server" preference has not been set.
     */
    private val server get() = prefs.getString("server", null) ?: "http://127.0.0.1:8080/"

    fun call(action: String, params: Map<String, String> = emptyMap(), body: JSONObject? = null,
             cb: (JSONObject?, String?) -> Unit) {
        // With no params the prefix still adds a bare "?", as in "…/api/login?".
        val url = server + "api/" + action +
            params.entries.joinToString("&", "?") { enc(it.key) + "=" + enc(it.value) }
        // Read on the calling thread before the task is queued, so a later sign-in or logout does
        // not change this request.
        val auth = token
        pool.execute {
            var res: JSONObject? = null; var err: String? = null
            try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.requestMethod = "POST"; c.doOutput = true
                c.connectTimeout = 10000; c.readTimeout = 20000
                c.setRequestProperty("Content-Type", "application/json")
                if (auth != null) c.setRequestProperty("Authorization", "Bearer $auth")
                c.outputStream.use { it.write((body ?: JSONObject()).toString().toByteArray()) }
                val o = JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText())
                // A JSON answer carrying "error" reaches the callback as err with res null, so
                // exactly one of the two is non-null.
                if (o.has("error")) err = o.optString("error") else res = o
            } catch (e: Exception) {
                // Any exception ends here, such as a refused connection, a timeout or an answer
                // that is not a JSON object.
                err = "Cannot reach the school server (${e.message})"
            }
            Handler(Looper.getMainLooper()).post { cb(res, err) }
        }
    }

    fun loadBitmap(url: String, cb: (Bitmap?) -> Unit) {
        pool.execute {
            // null when the download fails or the bytes do not decode as an image.
            val b = try { URL(url).openStream().use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }
            Handler(Looper.getMainLooper()).post { cb(b) }
        }
    }

    fun saveBrand(school: JSONObject?) = Brand.save(prefs, school)

    fun logoutLocal() { prefs.edit().remove("token").apply() }

    /** Ends the session on the device and opens the sign-in screen in a fresh task. */
    fun signIn(ctx: Context) {
        logoutLocal()
        // CLEAR_TASK with NEW_TASK drops every screen below, so back cannot return to a signed-out
        // screen.
        ctx.startActivity(Intent(ctx, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
