/*
 * Keeps the school name, tagline and logo URL in memory and stores the brand JSON in
 * SharedPreferences under "brand". load reapplies the stored JSON, and save takes a school
 * object's "brand" part, adds the school name, stores it and applies it. apply also writes the
 * brand colours into Ui.MAROON, Ui.DARK and Ui.GOLD.
 */
package com.talsaza.school

import android.content.SharedPreferences
import android.graphics.Color
import org.json.JSONObject

/** Holds the school name / tagline / logo URL and applies the brand colours. */
object Brand {
    var name: String = "Northfield Academy"
    var tagline: String = "Admin · Teacher · Parent"
    var logoUrl: String? = null

    fun load(p: SharedPreferences) {
        // An absent pref yields "", which JSONObject rejects, so load returns and the current
        // values stay.
        val b = try {
            JSONObject(p.getString("brand", "") ?: "")
        } catch (e: Exception) { return }
        apply(b)
    }

    fun save(p: SharedPreferences, school: JSONObject?) {
        val b = school?.optJSONObject("brand") ?: return
        val sname = school.optString("name", "")
        // Both an empty name and the literal string "null" are ignored.
        if (sname.isNotEmpty() && sname != "null") b.put("name", sname)
        p.edit().putString("brand", b.toString()).apply()
        apply(b)
    }

    private fun apply(b: JSONObject) {
        // An empty name keeps the current one.
        name = b.optString("name", name).ifEmpty { name }
        tagline = b.optString("tagline", tagline)
        val logo = b.optString("logo", "")
        logoUrl = if (logo.isNotEmpty() && logo != "null") logo else null
        // An unparsable colour throws and skips the rest of the block, so if color1 fails, GOLD is
        // left unchanged as well.
        try {
            val c1 = Color.parseColor(b.optString("color1", "#7A1F2B"))
            Ui.MAROON = c1; Ui.DARK = Ui.darker(c1)
            Ui.GOLD = Color.parseColor(b.optString("color2", "#C99A2E"))
        } catch (e: Exception) { /* keep defaults */ }
    }
}
