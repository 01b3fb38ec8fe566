// Stand-in for the app server's backend, which can't be had here: get_closed_numbers.php, get_front_numbers.php and
// get_brake_limits.php served on 127.0.0.1, each answer computed from an in-memory book that whoever starts it fills.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Serves three JSON pages through the JDK HttpServer on a free port of 127.0.0.1. Each answer is
 * built from the public maps and fields at request time, so they may be changed between calls.
 * Requests are handled only after start(). Pages named in failingPages answer 500 with no body.
 */
class BackendStub {

    data class Bet(val date: String, val sessionId: Int, val agentId: Int, val subUserId: Int, val number: String, val amount: Int)

    /** Closed numbers ("45") and closed front digits ("4") by (date, session id). */
    val closedNumbers = mutableMapOf<Pair<String, Int>, List<String>>()
    val closedFrontDigits = mutableMapOf<Pair<String, Int>, List<String>>()
    var globalBrake = 0
    val agentBrakes = mutableMapOf<Int, Int>()
    val subUserBrakes = mutableMapOf<Int, Int>()
    var isOnMode = true
    var isFullR = true
    val bets = mutableListOf<Bet>()
    /** Pages ("get_brake_limits.php") that answer 500, as a failing server does. */
    val failingPages = mutableSetOf<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl get() = "http://127.0.0.1:${server.address.port}/backend/"

    fun start(): BackendStub {
        server.createContext("/backend/get_closed_numbers.php") { answer(it) { q -> numbers(closedNumbers[q.dateAndSession()]) } }
        server.createContext("/backend/get_front_numbers.php") { answer(it) { q -> numbers(closedFrontDigits[q.dateAndSession()]) } }
        server.createContext("/backend/get_brake_limits.php") { answer(it, ::brakeLimits) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun Map<String, String>.dateAndSession() = getValue("date") to getValue("session_id").toInt()

    private fun numbers(list: List<String>?) =
        """{"status":"success","data":[${list.orEmpty().joinToString(",") { """{"number":"$it"}""" }}]}"""

    private fun brakeLimits(q: Map<String, String>): String {
        val (date, sessionId) = q.dateAndSession()
        val agentId = q.getValue("agent_id").toInt()
        val subUserId = q.getValue("sub_user_id").toInt()
        val sessionBets = bets.filter { it.date == date && it.sessionId == sessionId }
        val userBets = sessionBets.filter { it.agentId == agentId && it.subUserId == subUserId }
        val subUserBrake = subUserBrakes[subUserId]?.let { "\"sub_user_brake\":$it," } ?: ""
        return """{"global_brake":$globalBrake,"agent_brake":${agentBrakes[agentId] ?: 0},$subUserBrake""" +
            """"is_on_mode":$isOnMode,"is_full_r":$isFullR,"total_amounts":${sums(sessionBets)},"user_amounts":${sums(userBets)}}"""
    }

    private fun sums(bets: List<Bet>) = bets.groupBy { it.number }.entries
        .joinToString(",", "{", "}") { (number, list) -> "\"$number\":${list.sumOf { it.amount }}" }

    private fun answer(exchange: HttpExchange, body: (Map<String, String>) -> String) {
        if (exchange.requestURI.path.substringAfterLast('/') in failingPages) {
            exchange.sendResponseHeaders(500, -1)
            return exchange.close()
        }
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val bytes = body(query).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
