package llc.itdev.incy.platform

import llc.itdev.incy.service.TunRouteWaiter

/** TUN mode's system side: stop() removes the routes TunRouteWaiter installed. */
class Engine {
    fun stop() = TunRouteWaiter.removeRoutes()
}
