package llc.itdev.incy.core

import java.net.InetAddress

object AddressResolver {
    /** The server's IP when the name resolves, else the host as given. */
    fun resolveAddress(host: String): String =
        try { InetAddress.getByName(host).hostAddress } catch (_: Exception) { host }
}
