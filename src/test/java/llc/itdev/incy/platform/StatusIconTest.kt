/*
 * Builds a status icon for every ConnectionState at size 22 and checks that it is 22 wide; a null
 * icon fails through !!, and the state name labels any failure.
 */
package llc.itdev.incy.platform

import llc.itdev.incy.domain.model.ConnectionState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StatusIconTest {
    @Test
    fun `the tray gets a status icon of the asked size for every state`() {
        for (state in ConnectionState.entries) {
            val icon = createStatusIcon(state, size = 22)!!
            assertEquals(22f, icon.intrinsicSize.width, state.name)
        }
    }
}
