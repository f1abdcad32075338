/*
 * Swaps System.err for an in-memory stream around a single showError call and restores it in
 * finally, so the expected text has to be the whole of stderr once trimmed, as written when no
 * tray is present.
 */
package llc.itdev.incy.platform

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class DesktopNotifierTest {
    @Test
    fun `without a tray the error notice falls back to stderr`() {
        val saved = System.err
        val captured = ByteArrayOutputStream()
        System.setErr(PrintStream(captured, true))
        try {
            DesktopNotifier.showError("boom")
        } finally {
            System.setErr(saved)
        }
        assertEquals("[Notification] INCY Error: boom", captured.toString().trim())
    }
}
