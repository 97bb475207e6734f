/*
 * Stand-in for the school's server, which can't be had here. A small working HTTP server on the
 * JDK's com.sun.net.httpserver, with in-memory data seeded at start; every answer is computed from
 * that data, as ../shared/API.md describes the app's side. Listens on 127.0.0.1, port 8080 by
 * default or the port it is given (0 picks a free one). Start it with main() below, which takes the
 * port as its argument or as the system property "port".
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Requests enter through route: paths under /api/ have their query, JSON body and bearer token
 * parsed, then api, and academic for the actions api does not handle itself, run while holding
 * this server's lock. As a result, the seeded lists and maps are changed by one request at a time.
 * A Refused becomes an "error" field in a 200 JSON reply, while any other exception becomes a 500
 * plain-text reply. Every action except login needs a token that login stored in sessions and
 * logout has not removed; otherwise the reply's error is "AUTH".
 */
class SchoolServer(port: Int = 8080) {
    class User(val name: String, var password: String, val fullName: String, val role: String, val label: String,
               val idLabel: String, val rights: Set<String>, val child: Int = 0)
    class Student(val id: Int, val name: String, val admNo: String, val classId: Int, val sectionId: Int, val father: String)
    class Due(val id: Int, val studentId: Int, val title: String, val month: YearMonth, val amount: Double, var paid: Double = 0.0) {
        val balance get() = amount - paid
    }
    class Payment(val dueId: Int, val receipt: String, val amount: Double, val date: LocalDate)
    class Notice(val id: Int, val title: String, val body: String, val urgent: Boolean, val date: LocalDate)
    class Item(val tab: String, val action: String, val title: String, val icon: String, val right: String)
    class Refused(msg: String) : Exception(msg)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = http.address.port

    // ---- seeded data ----
    private val school = "Riverside Grammar School"
    private val brand = mapOf("tagline" to "Knowledge · Character · Service", "color1" to "#1F4E79", "color2" to "#E3A72F")
    private val users = listOf(
        User("admin", "admin123", "Sadia Malik", "admin", "Administrator", "Staff ID S-001",
            setOf("students", "fees", "reverse", "attendance", "marks", "results", "post")),
        User("clerk", "clerk123", "Kamran Aziz", "clerk", "Accounts Clerk", "Staff ID S-014", setOf("students", "fees")),
        User("teacher", "teacher123", "Nadia Hussain", "teacher", "Class Teacher", "Staff ID S-022",
            setOf("students", "attendance", "marks", "results")),
        User("parent", "parent123", "Imran Raza", "parent", "Parent", "Parent of Ali Raza", setOf("results"), child = 1)
    ).associateBy { it.name }
    private val classes = linkedMapOf(1 to "Class 6", 2 to "Class 7", 3 to "Class 8")
    private val sections = listOf(Triple(11, 1, "A"), Triple(12, 1, "B"), Triple(21, 2, "A"), Triple(31, 3, "A"))
    private val students = listOf(
        Student(1, "Ali Raza", "A1001", 1, 11, "Imran Raza"), Student(2, "Sara Khan", "A1002", 1, 11, "Asif Khan"),
        Student(3, "Bilal Ahmed", "A1003", 1, 12, "Naveed Ahmed"), Student(4, "Hina Shah", "A1004", 1, 12, "Zahid Shah"),
        Student(5, "Usman Tariq", "A1005", 2, 21, "Tariq Mehmood"), Student(6, "Ayesha Noor", "A1006", 2, 21, "Noor Din"),
        Student(7, "Hamza Iqbal", "A1007", 3, 31, "Javed Iqbal"), Student(8, "Zainab Ali", "A1008", 3, 31, "Ali Akbar"))
    private val subjects = linkedMapOf(1 to "English", 2 to "Mathematics", 3 to "Science")
    private val exam = "Mid Term"
    private val maxMarks = 100.0
    private val menu = listOf(
        Item("students", "students", "Students", "🎓", "students"), Item("fees", "fees", "Fee Collection", "💰", "fees"),
        Item("attendance", "attendance", "Mark Attendance", "✅", "attendance"),
        Item("attendance", "qr_scan", "QR Attendance", "📷", "attendance"),
        Item("attendance", "att_report", "Today's Attendance", "📋", "attendance"),
        Item("academics", "marks", "Enter Marks", "📝", "marks"), Item("academics", "results", "Results", "🏆", "results"),
        Item("more", "notices", "Notices", "📢", ""))
    private val tabTitles = linkedMapOf("home" to "Home", "students" to "Students", "fees" to "Fees",
        "attendance" to "Attendance", "academics" to "Academics", "more" to "More")

    private val today get() = LocalDate.now()
    private val dues = ArrayList<Due>()
    private val payments = ArrayList<Payment>()
    private val notices = ArrayList<Notice>()
    private val attendance = HashMap<Pair<LocalDate, Int>, String>()          // (date, student) -> status
    private val marks = HashMap<Pair<Int, Int>, Double>()                     // (subject, student) -> marks
    private val sessions = HashMap<String, User>()
    private var nextId = 100
    private var nextReceipt = 1001

    init {
        val now = YearMonth.now()
        for (s in students) {
            dues.add(Due(nextId++, s.id, "Tuition Fee " + now.minusMonths(1).format(DateTimeFormatter.ofPattern("MMM yyyy")), now.minusMonths(1), 3000.0))
            dues.add(Due(nextId++, s.id, "Tuition Fee " + now.format(DateTimeFormatter.ofPattern("MMM yyyy")), now, 3000.0))
        }
        // Sara has paid everything, Usman last month's fee, Bilal part of this month's.
        for ((due, amount) in listOf(dues[2] to 3000.0, dues[3] to 3000.0, dues[8] to 3000.0, dues[5] to 1000.0)) pay(due, amount, receipt())
        notices.add(Notice(1, "Sports Day", "Annual sports day on the main ground; parents are welcome.", false, today.minusDays(6)))
        notices.add(Notice(2, "Parent-Teacher Meeting", "Saturday at 10:00 in the main hall.", false, today.minusDays(4)))
        notices.add(Notice(3, "Fee Deadline", "This month's fee is due by the 20th. A late fine applies after that.", true, today.minusDays(2)))
        notices.add(Notice(4, "Winter Vacation", "School stays closed for two weeks from the 22nd.", false, today.minusDays(1)))
    }

    fun start(): SchoolServer {
        http.createContext("/") { ex ->
            try { route(ex) } catch (e: Exception) { send(ex, 500, "text/plain", e.toString().toByteArray()) }
        }
        http.start(); return this
    }

    fun stop() = http.stop(0)

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val host = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port")
        when {
            path.startsWith("/api/") -> {
                val q = (ex.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
                    URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                val body = JSONObject(ex.requestBody.bufferedReader().readText().ifBlank { "{}" })
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val answer = synchronized(this) {
                    try { api(path.removePrefix("/api/"), q, body, token, host) }
                    catch (e: Refused) { JSONObject().put("error", e.message) }
                }
                send(ex, 200, "application/json", answer.toString().toByteArray())
            }
            path == "/logo.png" -> send(ex, 200, "image/png", image("#FFFFFF", brand["color1"]!!))
            path.matches(Regex("/photo/\\d+\\.png")) -> send(ex, 200, "image/png", image("#8FA9BF", "#F2E6D8"))
            path == "/app" -> send(ex, 200, "text/plain", "The newest app for $school, version 1.1.".toByteArray())
            else -> send(ex, 404, "text/plain", "Not found".toByteArray())
        }
    }

    /** A plain image: a disc of the second colour on the first. */
    private fun image(back: String, disc: String): ByteArray {
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            color = Color.decode(back); fillRect(0, 0, 96, 96); color = Color.decode(disc); fillOval(24, 24, 48, 48); dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun api(action: String, q: Map<String, String>, b: JSONObject, token: String?, host: String): JSONObject {
        if (action == "login") return login(b, host)
        val u = sessions[token] ?: throw Refused("AUTH")
        fun need(right: String) { if (right !in u.rights) throw Refused("You are not allowed to do this.") }
        val ok = JSONObject().put("ok", true)
        return when (action) {
            "home" -> home(u, host)
            "notices" -> JSONObject().put("can_add", "post" in u.rights).put("rows", JSONArray(notices.sortedByDescending { it.id }.map {
                row(it.title, it.body, it.date.format(DateTimeFormatter.ofPattern("d MMM")), if (it.urgent) "URGENT" else "") }))
            "notice_add" -> {
                need("post")
                val title = b.optString("title").trim()
                if (title.isEmpty()) throw Refused("Title is required.")
                notices.add(Notice(notices.size + 1, title, b.optString("body").trim(), b.optInt("urgent") == 1, today)); ok
            }
            "change_password" -> {
                if (b.optString("old_password") != u.password) throw Refused("Current password is wrong.")
                if (b.optString("new_password").length < 6) throw Refused("New password must be at least 6 characters.")
                u.password = b.optString("new_password"); ok
            }
            "logout" -> { sessions.remove(token); ok }
            "students" -> { need("students"); studentList(u, q) { s ->
                row(s.name, about(s), "", feeBadge(s).takeIf { it != "PAID" } ?: "", next("student", "id" to s.id)) } }
            "student" -> { need("students"); profile(u, student(q["id"]), host) }
            "fees" -> { need("fees"); studentList(u, q) { s ->
                row(s.name, about(s), money(balance(s)), feeBadge(s), next("fee_student", "id" to s.id)) } }
            "fee_student" -> { need("fees"); feeStudent(u, student(q["id"])) }
            "fee_pay" -> { need("fees"); feePay(due(b), b.optString("amount").trim()) }
            "fee_pay_all" -> {
                need("fees")
                val open = dueOf(student(b.optString("student_id"))).filter { it.balance > 0 }
                if (open.isEmpty()) throw Refused("Nothing is due.")
                val r = receipt(); open.forEach { pay(it, it.balance, r) }
                JSONObject().put("receipt", r)
            }
            "fee_reverse" -> {
                need("reverse")
                val d = due(b)
                if (!payments.removeIf { it.dueId == d.id }) throw Refused("There is no payment to reverse.")
                d.paid = 0.0; ok
            }
            "fee_delete" -> { need("fees"); val d = due(b); dues.remove(d); payments.removeIf { it.dueId == d.id }; ok }
            else -> academic(u, action, q, b, ::need)
        }
    }

    /** Attendance, QR attendance, marks and results. */
    private fun academic(u: User, action: String, q: Map<String, String>, b: JSONObject, need: (String) -> Unit): JSONObject = when (action) {
        "attendance" -> { need("attendance"); list(rows = classes.map { (id, name) ->
            val inClass = students.filter { it.classId == id }
            row(name, "${inClass.size} students · ${inClass.count { attendance[today to it.id] != null }} marked today", "", "",
                next("att_get", "class_id" to id)) }) }
        "att_get" -> {
            need("attendance")
            val c = q["class_id"]?.toIntOrNull()?.takeIf { it in classes } ?: throw Refused("Class not found.")
            JSONObject().put("title", classes[c]).put("date", today.toString()).put("students", JSONArray(students.filter { it.classId == c }.map { s ->
                JSONObject().put("id", s.id).put("name", s.name).put("sub", "${s.admNo} · ${className(s)}").apply {
                    attendance[today to s.id]?.let { put("status", it) } } }))
        }
        "att_save" -> {
            need("attendance")
            val c = b.optInt("class_id"); val date = runCatching { LocalDate.parse(b.optString("date")) }.getOrElse { throw Refused("Date is missing.") }
            val st = b.optJSONObject("statuses") ?: JSONObject()
            var saved = 0
            for (s in students.filter { it.classId == c }) st.optString(s.id.toString()).takeIf { it in STATUSES }?.let { attendance[date to s.id] = it; saved++ }
            JSONObject().put("saved", saved)
        }
        "att_report" -> { need("attendance"); studentList(u, q) { s ->
            attendanceRow(s.name, about(s), s) }.put("summary", "Attendance for " + today.format(DateTimeFormatter.ofPattern("d MMM yyyy"))) }
        "qr_attendance" -> {
            need("attendance")
            val code = b.optString("code").trim()
            val s = students.firstOrNull { "STU:${it.admNo}".equals(code, true) } ?: throw Refused("Unknown ID card: $code")
            val already = attendance[today to s.id] == "present"
            attendance[today to s.id] = "present"
            JSONObject().put("already", already).put("name", s.name).put("class", className(s)).put("admission_no", s.admNo)
                .put("message", if (already) "Already marked present today" else "Marked present")
        }
        "marks" -> { need("marks"); list(rows = classes.flatMap { (c, cname) -> subjects.map { (sub, sname) ->
            val inClass = students.filter { it.classId == c }
            row("$cname · $sname", "$exam · ${inClass.count { marks[sub to it.id] != null }} of ${inClass.size} entered", "out of ${fmt(maxMarks)}", "",
                next("marks_get", "class_id" to c, "subject_id" to sub)) } }) }
        "marks_get" -> {
            need("marks")
            val (c, sub) = markParams(q)
            JSONObject().put("title", "${classes[c]} · ${subjects[sub]}").put("subtitle", "$exam · out of ${fmt(maxMarks)}").put("max", maxMarks)
                .put("students", JSONArray(students.filter { it.classId == c }.map { s ->
                    JSONObject().put("id", s.id).put("name", s.name).put("sub", s.admNo).put("marks", marks[sub to s.id]?.let(::fmt) ?: "") }))
        }
        "marks_save" -> {
            need("marks")
            val (c, sub) = markParams(q)
            val given = b.optJSONObject("marks") ?: JSONObject()
            val entered = students.filter { it.classId == c }.associateWith { s ->
                val t = given.optString(s.id.toString()).trim()
                if (t.isEmpty()) null else t.toDoubleOrNull()?.takeIf { it in 0.0..maxMarks }
                    ?: throw Refused("Marks for ${s.name} must be a number from 0 to ${fmt(maxMarks)}.")
            }
            entered.forEach { (s, m) -> if (m == null) marks.remove(sub to s.id) else marks[sub to s.id] = m }
            JSONObject().put("saved", entered.values.count { it != null })
        }
        "results" -> { need("results"); studentList(u, q) { s ->
            val got = subjects.keys.mapNotNull { marks[it to s.id] }
            if (got.isEmpty()) row(s.name, "${className(s)} · $exam", "No marks yet")
            else row(s.name, "${className(s)} · $exam", "${fmt(got.sum())} / ${fmt(maxMarks * got.size)}",
                if (got.sum() >= 0.4 * maxMarks * got.size) "PASS" else "FAIL")
        } }
        else -> throw Refused("Unknown action: $action")
    }

    private fun login(b: JSONObject, host: String): JSONObject {
        val u = users[b.optString("username").trim()]
        if (b.optString("username").isBlank() || b.optString("password").isEmpty()) throw Refused("Enter your username and password.")
        if (u == null || u.password != b.optString("password")) throw Refused("Wrong username or password.")
        val token = UUID.randomUUID().toString()
        sessions[token] = u
        return JSONObject().put("token", token).put("name", u.fullName).put("role", u.role).put("school", schoolJson(host))
    }

    private fun schoolJson(host: String) = JSONObject().put("name", school).put("brand", JSONObject(brand).put("logo", "$host/logo.png"))

    private fun home(u: User, host: String): JSONObject {
        val items = menu.filter { it.right.isEmpty() || it.right in u.rights }
        val stats = JSONArray().put(stat("Students", students.size.toString()))
        if ("fees" in u.rights) {
            stats.put(stat("Fees Collected", money(payments.sumOf { it.amount })))
            stats.put(stat("Outstanding", money(dues.sumOf { it.balance })))
        }
        if ("attendance" in u.rights) stats.put(stat("Present Today", attendance.count { it.key.first == today && it.value in listOf("present", "late") }.toString()))
        stats.put(stat("Notices", notices.size.toString()))
        return JSONObject().put("name", u.fullName).put("role", u.role).put("role_label", u.label).put("id_label", u.idLabel)
            .put("date", today.format(DateTimeFormatter.ofPattern("EEEE, d MMMM")))
            .put("school", schoolJson(host))
            .put("tabs", JSONArray(tabTitles.filter { (k, _) -> k == "home" || k == "more" || items.any { it.tab == k } }
                .map { (k, t) -> JSONObject().put("key", k).put("title", t) }))
            .put("menu", JSONArray(items.map { JSONObject().put("tab", it.tab).put("action", it.action).put("title", it.title).put("icon", it.icon) }))
            .put("stats", stats)
            .put("app", JSONObject().put("version", "1.1").put("url", "$host/app").put("notes", "Faster loading and a new results screen."))
    }

    private fun profile(u: User, s: Student, host: String): JSONObject {
        val rows = JSONArray()
            .put(row("Admission No", "", s.admNo)).put(row("Class", "", className(s))).put(row("Father", "", s.father))
            .put(attendanceRow("Attendance today", "", s))
        if ("fees" in u.rights) rows.put(row("Fees", "Dues and payments", money(balance(s)), feeBadge(s), next("fee_student", "id" to s.id)))
        if ("results" in u.rights) rows.put(row("Results", exam, next = next("results", "student_id" to s.id)))
        return list(rows = rows).put("photo", "$host/photo/${s.id}.png").put("summary", "${s.name} · ${className(s)}")
    }

    private fun feeStudent(u: User, s: Student): JSONObject {
        val open = dueOf(s).filter { it.balance > 0 }
        val ids = dueOf(s).map { it.id }.toSet()
        return JSONObject().put("title", s.name).put("subtitle", about(s))
            .put("dues", JSONArray(open.map { d ->
                JSONObject().put("id", d.id).put("title", d.title).put("balance", d.balance)
                    .put("kind", if (d.month < YearMonth.now()) "Arrear" else "Monthly")
                    .put("status", if (d.paid > 0) "PARTIAL (Rs. ${fmt(d.paid)} paid)" else "UNPAID") }))
            .put("total", open.sumOf { it.balance }).put("can_reverse", "reverse" in u.rights)
            .put("history", JSONArray(payments.filter { it.dueId in ids }.reversed().take(10).map { p ->
                JSONObject().put("id", p.dueId).put("title", dues.first { it.id == p.dueId }.title)
                    .put("sub", "Receipt ${p.receipt} · ${p.date.format(DateTimeFormatter.ofPattern("d MMM yyyy"))}").put("amount", p.amount) }))
    }

    private fun feePay(d: Due, text: String): JSONObject {
        if (text.isEmpty()) throw Refused("Enter the amount received.")
        val a = text.toDoubleOrNull() ?: throw Refused("The amount must be a number.")
        if (a <= 0) throw Refused("The amount must be more than 0.")
        if (a > d.balance) throw Refused("The amount is more than the balance of ${money(d.balance)}.")
        val r = receipt(); pay(d, a, r)
        return JSONObject().put("receipt", r)
    }

    private fun pay(d: Due, amount: Double, receipt: String) { d.paid += amount; payments.add(Payment(d.id, receipt, amount, today)) }
    private fun receipt() = "R-" + nextReceipt++
    private fun dueOf(s: Student) = dues.filter { it.studentId == s.id }
    private fun balance(s: Student) = dueOf(s).sumOf { it.balance }
    private fun about(s: Student) = "${className(s)} · ${s.admNo}"
    private fun due(b: JSONObject) = dues.firstOrNull { it.id == b.optInt("due_id") } ?: throw Refused("Fee record not found.")
    private fun student(id: String?) = students.firstOrNull { it.id.toString() == id } ?: throw Refused("Student not found.")
    private fun className(s: Student) = classes[s.classId] + " " + sections.first { it.first == s.sectionId }.third
    private fun markParams(q: Map<String, String>): Pair<Int, Int> {
        val c = q["class_id"]?.toIntOrNull(); val sub = q["subject_id"]?.toIntOrNull()
        if (c !in classes || sub !in subjects) throw Refused("Class or subject not found.")
        return c!! to sub!!
    }

    private fun feeBadge(s: Student): String {
        val d = dueOf(s)
        return when { d.all { it.balance <= 0 } -> "PAID"; d.any { it.paid > 0 && it.balance > 0 } -> "PARTIAL"; else -> "UNPAID" }
    }

    /** The students that a list shows: a parent's own child only; q matches name or admission no; 0 or missing means all. */
    private fun studentList(u: User, q: Map<String, String>, row: (Student) -> JSONObject): JSONObject {
        val text = q["q"].orEmpty().trim()
        val c = q["class_id"]?.toIntOrNull() ?: 0; val sec = q["section_id"]?.toIntOrNull() ?: 0; val one = q["student_id"]?.toIntOrNull() ?: 0
        val picked = students.filter { s ->
            (u.child == 0 || s.id == u.child) && (one == 0 || s.id == one) && (c == 0 || s.classId == c) && (sec == 0 || s.sectionId == sec) &&
                (text.isEmpty() || s.name.contains(text, true) || s.admNo.contains(text, true))
        }
        val filters = JSONObject().put("classes", JSONArray(classes.map { (id, n) -> JSONObject().put("id", id).put("name", n) }))
            .put("sections", JSONArray(sections.map { (id, cid, n) -> JSONObject().put("id", id).put("class_id", cid).put("name", n) }))
        return list(JSONArray(picked.map(row))).put("search", u.child == 0).apply { if (u.child == 0) put("filters", filters) }
    }

    private fun list(rows: JSONArray) = JSONObject().put("rows", rows)
    private fun list(rows: List<JSONObject>) = list(JSONArray(rows))
    private fun row(title: String, sub: String = "", right: String = "", badge: String = "", next: JSONObject? = null) =
        JSONObject().put("title", title).put("sub", sub).put("right", right).put("badge", badge).apply { next?.let { put("next", it) } }
    private fun next(action: String, vararg params: Pair<String, Int>) =
        JSONObject().put("action", action).put("params", JSONObject(params.toMap()))
    /** A row with the student's status today as its badge, or "Not marked". */
    private fun attendanceRow(title: String, sub: String, s: Student) =
        attendance[today to s.id].let { row(title, sub, if (it == null) "Not marked" else "", it?.uppercase() ?: "") }
    private fun stat(label: String, value: String) = JSONObject().put("label", label).put("value", value)
    private fun money(a: Double) = "Rs. " + String.format("%,d", a.toLong())
    private fun fmt(a: Double) = if (a == Math.floor(a)) a.toLong().toString() else a.toString()

    companion object {
        val STATUSES = setOf("present", "absent", "leave", "late")
    }
}

fun main(args: Array<String>) {
    val s = SchoolServer((args.firstOrNull() ?: System.getProperty("port"))?.toInt() ?: 8080).start()
    println("School server stand-in listening on http://127.0.0.1:${s.port}/")
}
