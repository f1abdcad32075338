// STAND-IN for the in-process Xray core library (libincycore), which cannot be had on these
// machines. It reads the config JSON, listens on each mixed/socks inbound (no-auth or the
// inbound's accounts), relays SOCKS5 CONNECT (and HTTP CONNECT on a mixed inbound) directly, or
// through the proxy outbound when that outbound is SOCKS or HTTP, and counts the bytes. A `tun`
// inbound's interface is created with `ip tuntap` (an existing one is used as it is) and removed
// on close. Nothing else of the core (VLESS, REALITY, routing rules, DNS, UDP) is rebuilt.
package libincycore

import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class IncyCore(configJson: String) : Closeable {
    val uplink = AtomicLong()
    val downlink = AtomicLong()
    private val servers = CopyOnWriteArrayList<ServerSocket>()
    private val sockets = CopyOnWriteArrayList<Socket>()
    private val acceptThreads = CopyOnWriteArrayList<Thread>()
    private var createdTun: String? = null
    private val upstream: Upstream?

    private class Upstream(val http: Boolean, val host: String, val port: Int, val user: String?, val pass: String?)

    init {
        val root = JSONObject(configJson)
        val outbounds = root.optJSONArray("outbounds")
        val proxy = outbounds?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }
            ?.let { list -> list.firstOrNull { it.optString("tag") == "proxy" } ?: list.firstOrNull() }
        upstream = proxy?.takeIf { it.optString("protocol") in listOf("socks", "http") }?.let {
            val server = it.getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
            val account = server.optJSONArray("users")?.optJSONObject(0)
            Upstream(it.optString("protocol") == "http", server.getString("address"), server.getInt("port"),
                account?.optString("user"), account?.optString("pass"))
        }
        val inbounds = root.optJSONArray("inbounds") ?: throw IllegalArgumentException("config has no inbounds")
        try {
            for (i in 0 until inbounds.length()) {
                val inbound = inbounds.getJSONObject(i)
                val settings = inbound.optJSONObject("settings") ?: JSONObject()
                when (val protocol = inbound.optString("protocol")) {
                    "socks", "mixed" -> listen(inbound, settings, protocol == "mixed")
                    "tun" -> openTun(settings.optString("name", "tun0"))
                }
            }
        } catch (e: Exception) {
            close()
            throw e
        }
    }

    private fun listen(inbound: JSONObject, settings: JSONObject, mixed: Boolean) {
        val accounts = settings.optJSONArray("accounts")?.let { arr ->
            (0 until arr.length()).associate { arr.getJSONObject(it).optString("user") to arr.getJSONObject(it).optString("pass") }
        }.takeIf { settings.optString("auth") == "password" || !it.isNullOrEmpty() }
        // Without a listen field, this stub binds to 127.0.0.1. Xray binds such an inbound to
        // 0.0.0.0.
        val server = ServerSocket(inbound.getInt("port"), 50, InetAddress.getByName(inbound.optString("listen", "127.0.0.1")))
        servers.add(server)
        acceptThreads += thread(isDaemon = true, name = "incycore-accept-${server.localPort}") {
            while (!server.isClosed) {
                val client = try { server.accept() } catch (e: Exception) { break }
                sockets.add(client)
                thread(isDaemon = true) { runCatching { serve(client, accounts, mixed) }; close(client) }
            }
        }
    }

    private fun openTun(name: String) {
        if (File("/sys/class/net/$name").exists()) return
        val p = ProcessBuilder("ip", "tuntap", "add", "dev", name, "mode", "tun").redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        if (p.waitFor() != 0) throw IllegalStateException("cannot create TUN $name: ${out.trim()}")
        createdTun = name
    }

    private fun serve(client: Socket, accounts: Map<String, String>?, mixed: Boolean) {
        val input = client.getInputStream()
        val output = client.getOutputStream()
        val first = input.read()
        val target: Socket
        if (first == 5) {
            val methods = ByteArray(input.read()).also { readFully(input, it) }
            val method = if (accounts == null) 0 else 2
            if (methods.none { it.toInt() == method }) { output.write(byteArrayOf(5, 0xFF.toByte())); return }
            output.write(byteArrayOf(5, method.toByte()))
            if (accounts != null) {
                input.read()
                val user = String(ByteArray(input.read()).also { readFully(input, it) })
                val pass = String(ByteArray(input.read()).also { readFully(input, it) })
                val ok = accounts[user] == pass
                output.write(byteArrayOf(1, if (ok) 0 else 1))
                if (!ok) return
            }
            val head = ByteArray(4).also { readFully(input, it) }
            val host = when (head[3].toInt()) {
                1 -> InetAddress.getByAddress(ByteArray(4).also { readFully(input, it) }).hostAddress
                4 -> InetAddress.getByAddress(ByteArray(16).also { readFully(input, it) }).hostAddress
                else -> String(ByteArray(input.read()).also { readFully(input, it) })
            }
            val port = (input.read() shl 8) or input.read()
            // A SOCKS5 request other than CONNECT always gets reply 7 (command not supported) in
            // this stub, unlike Xray, whose socks inbound can also serve UDP ASSOCIATE when its
            // udp setting is on.
            if (head[1].toInt() != 1) { output.write(byteArrayOf(5, 7, 0, 1, 0, 0, 0, 0, 0, 0)); return }
            target = try { connect(host, port) } catch (e: Exception) {
                output.write(byteArrayOf(5, 5, 0, 1, 0, 0, 0, 0, 0, 0)); return
            }
            output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        } else if (mixed && first > 0) {
            val request = (first.toChar() + readHead(input)).lines()
            val parts = request.first().split(" ")
            // Only CONNECT is relayed on a mixed inbound here, and any other HTTP method gets 405.
            // Xray's HTTP handling also forwards plain proxy requests such as GET.
            if (parts.getOrNull(0) != "CONNECT") { output.write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".toByteArray()); return }
            if (accounts != null) {
                val given = request.firstOrNull { it.startsWith("Proxy-Authorization: Basic ", true) }?.substringAfter("Basic ")?.trim()
                    ?.let { String(Base64.getDecoder().decode(it)) }
                if (accounts.none { (u, p) -> "$u:$p" == given }) { output.write("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n".toByteArray()); return }
            }
            target = try { connect(parts[1].substringBeforeLast(":").trim('[', ']'), parts[1].substringAfterLast(":").toInt()) } catch (e: Exception) {
                output.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".toByteArray()); return
            }
            output.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        } else return
        sockets.add(target)
        thread(isDaemon = true) { pump(input, target.getOutputStream(), uplink); runCatching { target.shutdownOutput() } }
        pump(target.getInputStream(), output, downlink)
        close(target)
    }

    /** Opens the connection to host:port, directly or through the SOCKS/HTTP proxy outbound. */
    private fun connect(host: String, port: Int): Socket {
        val up = upstream ?: return Socket(host, port)
        val socket = Socket(up.host, up.port)
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        try {
            if (up.http) {
                val auth = up.user?.let { "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString("$it:${up.pass}".toByteArray()) + "\r\n" } ?: ""
                output.write("CONNECT $host:$port HTTP/1.1\r\nHost: $host:$port\r\n$auth\r\n".toByteArray())
                val status = readHead(input).lineSequence().first()
                check(status.split(" ").getOrNull(1) == "200") { "upstream refused: $status" }
            } else {
                output.write(if (up.user != null) byteArrayOf(5, 1, 2) else byteArrayOf(5, 1, 0))
                val reply = ByteArray(2).also { readFully(input, it) }
                if (reply[1].toInt() == 2) {
                    val user = up.user.orEmpty().toByteArray()
                    val pass = up.pass.orEmpty().toByteArray()
                    output.write(byteArrayOf(1, user.size.toByte()) + user + byteArrayOf(pass.size.toByte()) + pass)
                    check(ByteArray(2).also { readFully(input, it) }[1].toInt() == 0) { "upstream refused the account" }
                } else check(reply[1].toInt() == 0) { "upstream wants no method offered" }
                val name = host.toByteArray()
                output.write(byteArrayOf(5, 1, 0, 3, name.size.toByte()) + name + byteArrayOf((port shr 8).toByte(), port.toByte()))
                val head = ByteArray(4).also { readFully(input, it) }
                check(head[1].toInt() == 0) { "upstream connect failed: ${head[1]}" }
                val skip = when (head[3].toInt()) { 1 -> 4; 4 -> 16; else -> input.read() } + 2
                readFully(input, ByteArray(skip))
            }
        } catch (e: Exception) {
            socket.close()
            throw e
        }
        return socket
    }

    private fun readHead(input: InputStream): String {
        val sb = StringBuilder()
        while (!sb.endsWith("\r\n\r\n")) sb.append(input.read().takeIf { it >= 0 }?.toChar() ?: break)
        return sb.toString()
    }

    private fun readFully(input: InputStream, buf: ByteArray) {
        var n = 0
        while (n < buf.size) n += input.read(buf, n, buf.size - n).takeIf { it > 0 } ?: throw java.io.EOFException()
    }

    private fun pump(from: InputStream, to: OutputStream, counter: AtomicLong) {
        val buf = ByteArray(16 * 1024)
        try {
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                counter.addAndGet(n.toLong())
                to.write(buf, 0, n)
                to.flush()
            }
        } catch (ignored: Exception) {
        }
    }

    private fun close(socket: Socket) {
        runCatching { socket.close() }
        sockets.remove(socket)
    }

    override fun close() {
        servers.forEach { runCatching { it.close() } }
        // The kernel keeps a port listening until the accept() blocked on it returns.
        acceptThreads.forEach { it.join() }
        sockets.forEach { runCatching { it.close() } }
        createdTun?.let { ProcessBuilder("ip", "tuntap", "del", "dev", it, "mode", "tun").start().waitFor() }
        createdTun = null
    }
}
