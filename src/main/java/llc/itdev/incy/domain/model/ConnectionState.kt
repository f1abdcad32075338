package llc.itdev.incy.domain.model

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, RECONNECTING, ERROR }

/** How traffic reaches the local inbound: the OS proxy setting, the inbound alone, or a TUN device. */
enum class ConnectionMode { SYSTEM_PROXY, PROXY_ONLY, TUN }
