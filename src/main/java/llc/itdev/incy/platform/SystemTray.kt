package llc.itdev.incy.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.rememberTrayState
import java.awt.SystemColor
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import llc.itdev.incy.ui.strings.StringsLocal
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.service.VpnManager
import llc.itdev.incy.service.logging.AppLogger
import org.jetbrains.skia.Matrix33
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Path
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

// Outlined rounded-square frame of the INCY logo, in a 246x246 viewport.
private const val INCY_SVG_FRAME = "M186 242V246H60V242H186ZM242 186V60C242 29.0721 216.928 4 186 4H60C29.0721 4 4 29.0721 4 60V186C4 216.928 29.0721 242 60 242V246C27.1218 246 0.420037 219.555 0.00488281 186.775L0 186V60C7.73213e-07 26.8629 26.8629 7.73113e-07 60 0H186L186.775 0.00488281C219.555 0.420037 246 27.1218 246 60V186L245.995 186.775C245.583 219.297 219.297 245.583 186.775 245.995L186 246V242C216.928 242 242 216.928 242 186Z"

// The four letters of the INCY logo, in the same viewport as the frame.
private val INCY_SVG_LETTERS = listOf(
    "M88.2648 115.189H65.7258V34.9519H88.2648V115.189Z",
    "M158.029 77.7068V34.9519H180.113V115.189H161.558L126.384 72.4341V115.189H104.3V34.9519H122.855L158.029 77.7068Z",
    "M85.9852 211.952C77.6374 211.952 70.1244 210.194 63.4462 206.679C56.8439 203.088 51.6455 198.121 47.8511 191.778C44.0566 185.435 42.1594 178.252 42.1594 170.229C42.1594 162.205 44.0566 155.022 47.8511 148.679C51.6455 142.337 56.8439 137.408 63.4462 133.893C70.1244 130.301 77.6374 128.505 85.9852 128.505C93.2705 128.505 99.8348 129.804 105.678 132.403C111.522 135.001 116.379 138.745 120.249 143.636L105.906 156.703C100.746 150.437 94.4847 147.304 87.1235 147.304C82.7978 147.304 78.9275 148.259 75.5125 150.169C72.1734 152.08 69.5552 154.793 67.658 158.308C65.8367 161.746 64.926 165.72 64.926 170.229C64.926 174.737 65.8367 178.749 67.658 182.264C69.5552 185.703 72.1734 188.378 75.5125 190.288C78.9275 192.198 82.7978 193.154 87.1235 193.154C94.4847 193.154 100.746 190.02 105.906 183.754L120.249 196.822C116.379 201.712 111.522 205.457 105.678 208.055C99.8348 210.653 93.2705 211.952 85.9852 211.952Z",
    "M181.303 130.11H203.159L172.652 181.576V210.347H150.113V181.233L119.72 130.11H143.511L162.407 161.976L181.303 130.11Z"
)

private const val INCY_SVG_VIEWPORT = 246f

@Composable
fun ApplicationScope.SystemTray(
    painter: Painter? = null,
    onShowWindow: () -> Unit,
    onConnect: () -> Unit = {},
    autostart: Boolean = false,
    onAutostartToggle: (Boolean) -> Unit = {},
    onQuit: () -> Unit
) {
    val trayState = rememberTrayState()
    val status by VpnManager.connectionState.collectAsState()
    val s = StringsLocal.local.current

    val tooltip = s.statusText(status)

    // Status-specific top-bar icon (falls back to passed painter if icon
    // creation fails). Rebuilt only when [status] actually changes.
    val dynamicIcon = remember(status) { createStatusIcon(status, size = 22) }
    // With neither a status icon nor a passed painter, the composable returns here and no tray is
    // shown.
    val iconPainter = dynamicIcon ?: painter ?: return

    // Single left-click = show window (not just double-click).
    //
    // Tray only exposes a double-click callback, so the Swing TrayIcon is
    // looked up by reflection on the tray state as a best-effort add-on;
    // if anything here fails, a single click simply does nothing.
    val currentOnShowWindow = rememberUpdatedState(onShowWindow)
    // Keyed on trayState, so the listener is attached once per tray state rather than on every
    // recomposition.
    LaunchedEffect(trayState) {
        try {
            // Takes the first declared field whose type is assignable to TrayIcon. If there is
            // none, no listener is added and only the library's double-click action remains.
            val field = trayState.javaClass.declaredFields.firstOrNull { TrayIcon::class.java.isAssignableFrom(it.type) }
            if (field != null) {
                field.isAccessible = true
                (field.get(trayState) as? TrayIcon)?.addMouseListener(object : MouseAdapter() {
                    override fun mouseClicked(e: MouseEvent) {
                        // The first click of a double-click also has clickCount 1, so this can
                        // call onShowWindow as well as onAction.
                        if (e.button == MouseEvent.BUTTON1 && e.clickCount == 1) currentOnShowWindow.value()
                    }
                })
            }
        } catch (e: Throwable) {
            // Best-effort enhancement; double-click still works via the library.
            AppLogger.warn("SystemTray", "single-click reflection hack failed (harmless, double-click still works): ${e.message}")
        }
    }

    Tray(
        icon = iconPainter,
        state = trayState,
        tooltip = tooltip,
        onAction = onShowWindow,
        menu = {
            // Dynamic Connect/Disconnect toggle.
            val toggleVpn: () -> Unit = remember(onConnect) {
                {
                    // Only CONNECTED and DISCONNECTED do anything. Transitional and ERROR states
                    // are no-ops, matching canToggle below.
                    when (status) {
                        ConnectionState.CONNECTED -> VpnManager.disconnect()
                        ConnectionState.DISCONNECTED -> onConnect()
                        else -> {}
                    }
                }
            }
            val statusLabel = when (status) {
                // States other than these two show the raw enum name, and the item is disabled.
                ConnectionState.CONNECTED -> s.disconnectLabel
                ConnectionState.DISCONNECTED -> s.connectLabel
                else -> "VPN (${status.name})"
            }
            val canToggle = status == ConnectionState.CONNECTED || status == ConnectionState.DISCONNECTED
            Item(statusLabel, enabled = canToggle, onClick = toggleVpn)
            Separator()
            CheckboxItem(
                s.autostartLabel,
                checked = autostart,
                onCheckedChange = onAutostartToggle
            )
            Separator()
            Item(s.showLabel, onClick = onShowWindow)
            Item(s.quitLabel, onClick = onQuit)
        }
    )
}

// Estimates from the OS menu color whether the menu bar is light; any
// failure falls back to false (white icon).
private fun isMenuBarLight(): Boolean {
    // On macOS the icon is always drawn white.
    if (Os.isMac) return false
    return runCatching {
        val c = SystemColor.menu
        // Weighted luminance from 0 to 1 using the 0.2126/0.7152/0.0722 coefficients. For example,
        // gray 128,128,128 gives about 0.502, which counts as light.
        val luminance = (0.2126 * c.red + 0.7152 * c.green + 0.0722 * c.blue) / 255.0
        luminance > 0.5
    }.getOrDefault(false)
}

/**
 * Creates a dynamic tray icon with INCY logo + status color overlay.
 *
 * The INCY frame (outlined rounded square) uses the OS menu color
 * (white on dark bg, black on light bg) so it is always visible.
 * The letters are filled with a status color (green/olive/red, or the
 * frame color when disconnected).
 *
 * @param status Current VPN connection state
 * @param size Icon size in pixels
 */
fun createStatusIcon(status: ConnectionState, size: Int = 32): Painter? {
    // Any exception while building the icon yields null, so the caller falls back to its own
    // painter.
    return try {
        val menuLight = isMenuBarLight()
        // Frame color: OS menu color (white on dark bg, black on light bg)
        val frameColor = if (menuLight) 0xFF111111.toInt() else 0xFFFFFFFF.toInt()
        val letterColor = when (status) {
            ConnectionState.CONNECTED -> 0xFFB8D94A.toInt()       // green
            ConnectionState.CONNECTING,
            ConnectionState.DISCONNECTING,
            ConnectionState.RECONNECTING -> 0xFF8CAA35.toInt()   // olive
            // Same color as the frame when disconnected.
            ConnectionState.DISCONNECTED -> frameColor
            ConnectionState.ERROR -> 0xFFE53935.toInt()          // red
        }

        // Draw at four times the target size so anti-aliased edges survive the downscale; for size
        // 22 the tile is 88x88 and the scale is 88 / 246, about 0.358.
        val rasterSize = size * 4
        val supersampleScale = rasterSize.toFloat() / INCY_SVG_VIEWPORT
        val supersampledSurface = Surface.makeRasterN32Premul(rasterSize, rasterSize)
        val supersampledCanvas = supersampledSurface.canvas
        val scaleMatrix = Matrix33.makeScale(supersampleScale)

        // Frame (ring between inner and outer rounded rects)
        val framePath = Path.makeFromSVGString(INCY_SVG_FRAME)
            ?: throw IllegalStateException("Failed to parse INCY frame SVG path")
        // Maps the 246-unit viewport onto the raster tile. Without this, the path would be drawn
        // at viewport size.
        framePath.transform(scaleMatrix)
        val framePaint = Paint().apply {
            isAntiAlias = true
            mode = PaintMode.FILL
            color = frameColor
        }
        supersampledCanvas.drawPath(framePath, framePaint)
        // Paint and Path hold native memory, so they are closed as soon as drawing is done.
        framePaint.close()
        framePath.close()

        // All 4 letters in status color
        val letterPaint = Paint().apply {
            isAntiAlias = true
            mode = PaintMode.FILL
            color = letterColor
        }
        for (letterSvg in INCY_SVG_LETTERS) {
            // A letter that fails to parse is skipped and the rest still draw. A frame that fails
            // to parse throws instead, so the whole icon becomes null.
            val p = Path.makeFromSVGString(letterSvg) ?: continue
            p.transform(scaleMatrix)
            supersampledCanvas.drawPath(p, letterPaint)
            p.close()
        }
        letterPaint.close()

        // Final downscale from the 4x supersampled tile to the real tray icon
        // size with Catmull-Rom resampling.
        val image = supersampledSurface.makeImageSnapshot()
        val finalSurface = Surface.makeRasterN32Premul(size, size)
        val finalCanvas = finalSurface.canvas
        val finalPaint = Paint().apply {
            isAntiAlias = true
            mode = PaintMode.FILL
        }
        // Scales the full rasterSize square down to size x size, e.g. 88 to 22.
        finalCanvas.drawImageRect(
            image,
            Rect.makeWH(rasterSize.toFloat(), rasterSize.toFloat()),
            Rect.makeWH(size.toFloat(), size.toFloat()),
            SamplingMode.CATMULL_ROM,
            finalPaint,
            true
        )
        finalPaint.close()
        val finalImage = finalSurface.makeImageSnapshot()
        BitmapPainter(finalImage.toComposeImageBitmap())
    } catch (e: Exception) {
        // Fallback — return null so caller can use default icon
        null
    }
}
