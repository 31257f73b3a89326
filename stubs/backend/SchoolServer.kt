/*
 * Stand-in for the school's server, which can't be had here: a small HTTP server on localhost that
 * answers every ServiceFactory call from a data file of schools, parents, students and passwords,
 * making and checking OTPs for real. An OTP is "sent" by writing the SMS text, in the SMS Retriever
 * form "<#> Code:NNNN\n<app hash>", to the server's output.
 * Start: mvn -q compile exec:java -Dexec.mainClass=backend.SchoolServerKt
 * Settings: -Dbackend.port=8080 -Dbackend.data=stubs/backend/school-data.json
 */
package backend

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.PrintStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom

class SchoolServer(dataFile: File, port: Int, private val out: PrintStream = System.out) {

    private class School(val code: String, val name: String, val logo: String)
    private class Student(val name: String)
    private class Parent(val phone: String, val parentId: String, val name: String, val school: String,
                         val password: String?, val students: List<Student>)
    private class Data(val minVersion: String, val appHash: String, val schools: List<School>, val parents: List<Parent>)

    private val gson = Gson()
    private val data = gson.fromJson(dataFile.readText(), Data::class.java)
    private val sentOtps = HashMap<String, String>()
    private val verifiedOtps = HashMap<String, String>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port

    init {
        route("forceupdate") { mapOf("success" to isOlder(it["version"].orEmpty(), data.minVersion).toString()) }
        route("schools") { fields ->
            val codes = data.parents.filter { it.phone == fields["phone"] }.map { it.school }
            mapOf("listPASchoolDetails" to data.schools.filter { it.code in codes }.map { mapOf("schoolCode" to it.code, "name" to it.name) })
        }
        route("signup") { fields ->
            val parent = parent(fields["phone"], fields["scode"])
            when {
                parent == null -> mapOf("code" to 1, "message" to "This number is not registered with the school")
                parent.password == null -> {
                    sendOtp(parent.phone)
                    mapOf("code" to 0, "message" to "An OTP has been sent to your number", "parentId" to parent.parentId)
                }
                else -> mapOf("code" to 2, "message" to "Please log in with your password", "parentId" to parent.parentId)
            }
        }
        route("checkOtpVerify") { fields ->
            val phone = fields["phone"].orEmpty()
            val otp = fields["otp"]
            if (parent(phone, fields["scode"]) != null && otp != null && otp == sentOtps[phone]) {
                verifiedOtps[phone] = otp
                mapOf("success" to "true")
            } else mapOf("success" to "false", "message" to "The OTP is not valid")
        }
        route("login") { fields ->
            val parent = parent(fields["phone"], fields["scode"])
            val password = fields["password"]
            if (parent != null && password != null && (password == parent.password || password == verifiedOtps[parent.phone])) {
                val logo = data.schools.first { it.code == parent.school }.logo
                mapOf("success" to true, "message" to "Welcome " + parent.name,
                    "parent" to mapOf("parentId" to parent.parentId, "name" to parent.name),
                    "studentList" to parent.students.map { mapOf("name" to it.name, "schoolImageURL" to logo) })
            } else mapOf("success" to false, "message" to "The password is not correct")
        }
        route("forgotPassword") { fields ->
            if (parent(fields["mobileNo"], fields["schoolCode"]) != null)
                mapOf("success" to true, "message" to "Your password has been sent to your number")
            else mapOf("success" to false, "message" to "This number is not registered with the school")
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun parent(phone: String?, school: String?) = data.parents.find { it.phone == phone && it.school == school }

    private fun sendOtp(phone: String) {
        val otp = (1000 + random.nextInt(9000)).toString()
        sentOtps[phone] = otp
        out.println("SMS to $phone:")
        out.println("<#> Code:$otp\n${data.appHash}")
    }

    /** Whether a dotted version such as 1.2 is below another. */
    private fun isOlder(version: String, than: String): Boolean {
        val a = version.split(".").map { it.toIntOrNull() ?: 0 }
        val b = than.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val difference = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (difference != 0) return difference < 0
        }
        return false
    }

    /** Serves /name: the fields come form-encoded or as a JSON object, the reply is JSON. */
    private fun route(name: String, answer: (Map<String, String>) -> Any) {
        server.createContext("/$name") { exchange ->
            val body = exchange.requestBody.reader().readText()
            val fields: Map<String, String> =
                if (exchange.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/json"))
                    gson.fromJson(body, object : TypeToken<Map<String, String>>() {}.type)
                else body.split("&").filter { "=" in it }.associate {
                    URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
                }
            val reply = gson.toJson(answer(fields)).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
    }
}

fun main() {
    val server = SchoolServer(File(System.getProperty("backend.data", "stubs/backend/school-data.json")),
        Integer.getInteger("backend.port", 8080))
    server.start()
    println("School server on http://localhost:${server.port}/")
}
