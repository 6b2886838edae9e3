// Local replacement of the ipstack service (api.ipstack.com), which can't be reached here: an HTTP
// server on the loopback that answers GET /<address>?access_key=... in the service's JSON shape,
// from its own table of IPv4 address ranges, ranges.tsv beside this file. An address with no row
// gets ip and type with the rest null; text that is no address gets the service's error object,
// which has no location part. It keeps no list of keys. Tests start it and point the
// app's OkHttp client at it through the JVM's http.proxyHost and http.proxyPort.
package ipstack

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class IpstackServer(table: File = File("stubs/ipstack/ranges.tsv")) {
    private val rows = table.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('\t') }
    private val gson = GsonBuilder().serializeNulls().create()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            val body = gson.toJson(answer(exchange.requestURI.path.trim('/'))).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun number(ip: String): Long? {
        val parts = ip.split('.').map { it.toIntOrNull() }
        if (parts.size != 4 || parts.any { it == null || it !in 0..255 }) return null
        return parts.fold(0L) { n, part -> n * 256 + part!! }
    }

    private fun answer(ip: String): Map<String, Any?> {
        val n = number(ip)
        if (n == null && !ip.contains(':')) return linkedMapOf("success" to false, "error" to linkedMapOf(
            "code" to 106, "type" to "invalid_ip_address", "info" to "The IP Address supplied is invalid."))
        val row = rows.firstOrNull { n != null && n in number(it[0])!!..number(it[1])!! }
        val field = { i: Int -> row?.get(i) }
        return linkedMapOf(
            "ip" to ip, "type" to if (ip.contains(':')) "ipv6" else "ipv4",
            "continent_code" to field(2), "continent_name" to field(3),
            "country_code" to field(4), "country_name" to field(5),
            "region_code" to field(6), "region_name" to field(7),
            "city" to field(8), "zip" to field(9),
            "latitude" to field(10)?.toDouble(), "longitude" to field(11)?.toDouble(),
            "location" to linkedMapOf(
                "capital" to field(12), "calling_code" to field(13),
                "languages" to field(14)?.split('|')?.map {
                    val (code, name, native) = it.split(':')
                    mapOf("code" to code, "name" to name, "native" to native)
                }
            )
        )
    }
}
