/*
 * Lays out the desktop home window in Compose. HomeScreen collects the repository's,
 * HomeViewModel's and VpnManager's flows into one lazy column: the connection card, the add field
 * and a header. Then, for each subscription shown on home, it adds the card, an optional
 * management row, a loading row and, when expanded, the server rows. Latency text and the share
 * action reach each ServerListItem through the two composition locals, not through parameters.
 * Actions go back through callbacks to HomeViewModel. The details dialog is driven by two states
 * that HomeScreen owns and passes down to the server rows.
 */
package llc.itdev.incy.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionUserInfo
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.presentation.viewmodel.HomeViewModel
import llc.itdev.incy.presentation.viewmodel.copyToClipboard
import llc.itdev.incy.service.VpnManager
import llc.itdev.incy.service.XrayConfigBuilder
import llc.itdev.incy.service.XrayCore
import llc.itdev.incy.ui.strings.StringsLocal
import java.awt.Desktop
import java.net.URI

/** What a server row shows beside its own flags: latency by serverKey, and how to share it. */
internal val LocalServerLatency = staticCompositionLocalOf<Map<String, String>> { emptyMap() }
/**
 * The default does nothing, so a ServerListItem outside HomeScreen's provider copies nothing
 * unless it is given onShare.
 */
internal val LocalServerShare = staticCompositionLocalOf<(VLESSConfig) -> Unit> { {} }

/** The home window: the connection, the add field, and each subscription with its servers. */
@Composable
fun HomeScreen(viewModel: HomeViewModel) {
    // Remembered, so the palette is built once for this screen and not on every recomposition.
    val colors = remember { AppColors() }
    val strings = StringsLocal.local.current
    val subscriptions by viewModel.repository.subscriptions.collectAsState()
    val servers by viewModel.repository.servers.collectAsState()
    val refreshing by viewModel.repository.refreshing.collectAsState()
    val testing by viewModel.testing.collectAsState()
    val latencies by viewModel.latencies.collectAsState()
    val expanded by viewModel.expanded.collectAsState()
    val connection by VpnManager.connectionState.collectAsState()
    // Kept as State objects rather than delegated values, so rows receive the state itself and
    // read its current value when they run.
    val selectedConfig = viewModel.selected.collectAsState()
    val favorites = viewModel.repository.favorites.collectAsState()
    // Holds the ids of servers in enabled subscriptions, rebuilt whenever subscriptions or servers
    // change, because both are remember keys. For example, enabled A with s1 and s2 plus disabled
    // B with s3 gives {s1, s2}.
    val enabledIds = remember(subscriptions, servers) {
        mutableStateOf(subscriptions.filter { it.isEnabled }.flatMap { servers[it.id].orEmpty() }.map { it.id }.toSet())
    }
    // dialogConfig names the server to show and dialogOpen says whether the dialog is up. Both are
    // handed to the server rows, and the dialog below reads them.
    val dialogConfig = remember { mutableStateOf<VLESSConfig?>(null) }
    val dialogOpen = remember { mutableStateOf(false) }
    // Holds the id of the subscription whose management row is open, or null when none is open.
    val managed = remember { mutableStateOf<String?>(null) }
    // Maps each subscription id to its menu state. getOrPut creates an entry on first use, and
    // because the map is remembered, entries outlive recompositions, including those for
    // subscriptions that no longer exist.
    val menus = remember { HashMap<String, androidx.compose.runtime.MutableState<Boolean>>() }
    // Builds the text per serverKey. It is "…" while the server's pendingKey is being tested,
    // empty if the key was never tested, "N ms" for a stored value and the failed label for a
    // stored null. For example, {k1: 120, k2: null} gives "120 ms" and the failed label. If two
    // servers share a serverKey, the later one's text wins.
    val latencyTexts = servers.values.flatten().associate { server ->
        server.serverKey to when {
            server.pendingKey in testing -> "…"
            server.serverKey !in latencies -> ""
            else -> latencies[server.serverKey]?.let { "$it ms" } ?: strings.failedLabel
        }
    }
    // Everything inside sees the latency texts, the view model's share function and the primary
    // text colour as its default content colour.
    CompositionLocalProvider(
        LocalServerLatency provides latencyTexts, LocalServerShare provides viewModel::share, LocalContentColor provides colors.textPrimary,
    ) {
        LazyColumn(Modifier.fillMaxSize().background(colors.background).padding(16.dp)) {
            item(content = HomeScreenLambdas.homeSectionLambda)
            item(content = HomeScreenLambdas.spacer12dpLambda)
            item { AddSubscriptionRow(viewModel, colors) }
            item { with(SectionHeader(strings, colors)) { Content() } }
            // Only subscriptions marked to show on home appear, in the order the repository's flow
            // gives them.
            for (subscription in subscriptions.filter { it.isShowOnHome }) {
                val list = servers[subscription.id].orEmpty()
                val isExpanded = subscription.id in expanded
                // Keying by subscription id keeps each card's item identity across reorders. The
                // trailing lambda toggles the management row: takeIf yields the id only when it is
                // not already open, so a first click on A opens it and a second click sets null.
                item(key = subscription.id, content = uncheckedCast(SubscriptionItem(
                    isExpanded, list, colors, viewModel, subscription.id, list, mutableStateOf(subscription), viewModel,
                    mutableStateOf(subscription.premiumConfig != null), strings, mutableStateOf(subscription.id in refreshing),
                    mutableStateOf(list.any { it.pendingKey in testing }), menus.getOrPut(subscription.id) { mutableStateOf(false) },
                ) { managed.value = subscription.id.takeIf { it != managed.value } }))
                // The management row sits directly under its card, and only one can be open at a
                // time because managed holds a single id.
                if (managed.value == subscription.id) item {
                    val source = remember { mutableStateOf(subscription) }
                    SubscriptionItemContent(subscription, list, isExpanded, false, subscription.id in refreshing, viewModel, source)
                }
                // The placeholder shows only while a subscription with no servers yet is
                // refreshing. Once servers exist, the rows replace it even during a refresh.
                if (subscription.id in refreshing && list.isEmpty()) item { ServersLoadingItem(colors)() }
                // Server rows appear only when expanded. A row counts as the active one only while
                // connected and equal to the selected config, so a selected server shows no active
                // mark while disconnected.
                if (isExpanded) items(list) { config ->
                    ServerListItemContent(
                        config, viewModel, viewModel, connection == ConnectionState.CONNECTED && selectedConfig.value == config,
                        selectedConfig, enabledIds, favorites, dialogConfig, dialogOpen,
                    ).invoke()
                }
                item(content = HomeScreenLambdas.spacer8dpLambda)
            }
        }
    }
    // Read into a local so the null check smart-casts. Dismissing clears only dialogOpen and
    // leaves dialogConfig as it was.
    val shown = dialogConfig.value
    if (dialogOpen.value && shown != null) ServerDetailsDialog(shown, viewModel) { dialogOpen.value = false }
}

/** Connection state, connected time, traffic, the error banner and the elevation notice. */
@Composable
fun HomeSection() {
    val colors = remember { AppColors() }
    val strings = StringsLocal.local.current
    val state by VpnManager.connectionState.collectAsState()
    val connectedAt by VpnManager.connectedAt.collectAsState()
    val error by VpnManager.errorState.collectAsState()
    val elevationRequired by VpnManager.elevationRequired.collectAsState()
    val uplink by XrayCore.uplink.collectAsState()
    val downlink by XrayCore.downlink.collectAsState()
    // Holds the current time, which drives the connected timer.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // The effect restarts whenever connectedAt changes. While it is non-null, the effect updates
    // now once a second, which recomposes the timer; for null the loop exits at once and the clock
    // stops.
    LaunchedEffect(connectedAt) {
        while (connectedAt != null) {
            now = System.currentTimeMillis()
            delay(1_000L)
        }
    }
    Column(
        Modifier.fillMaxWidth().background(colors.cardBackground, RoundedCornerShape(24.dp))
            .border(1.dp, colors.border, RoundedCornerShape(24.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusLabel(state == ConnectionState.CONNECTED, colors, strings.statusText(state))()
            Spacer(Modifier.weight(1f))
            connectedAt?.let { since ->
                HomeScreenLambdas.scheduleIconLambda()
                // Clamped at zero in case now lags behind since. For example, 3725 s gives
                // 3725/3600=1, 3725/60%60=2 and 3725%60=5, so it prints 01:02:05.
                val seconds = (now - since).coerceAtLeast(0) / 1000
                Text(" %02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60), color = colors.textSecondary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
        }
        // Traffic shows only while connected. The values come from XrayCore's shared counters,
        // which move only when pollStats runs.
        if (state == ConnectionState.CONNECTED) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            HomeScreenLambdas.arrowUpIconLambda()
            Text(SubscriptionUserInfo.formatBytes(uplink), color = colors.textPrimary, fontSize = 12.sp)
            Spacer(Modifier.width(12.dp))
            HomeScreenLambdas.arrowDownIconLambda()
            Text(SubscriptionUserInfo.formatBytes(downlink), color = colors.textPrimary, fontSize = 12.sp)
        }
        error?.let {
            Text(it, Modifier.fillMaxWidth().background(colors.error.copy(alpha = 0.15f), RoundedCornerShape(8.dp)).padding(8.dp), color = colors.error, fontSize = 12.sp)
        }
        // The notice follows VpnManager's elevation flag and does not depend on the connection
        // state.
        if (elevationRequired) Text(strings.elevationNotice, color = colors.secondary, fontSize = 12.sp)
    }
}

/** The field that adds a subscription by URL, with its error. */
@Composable
private fun AddSubscriptionRow(viewModel: HomeViewModel, colors: AppColors) {
    val strings = StringsLocal.local.current
    // The typed URL lives only in this composition. Adding does not clear it here.
    var url by remember { mutableStateOf("") }
    val error by viewModel.addError.collectAsState()
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(url, { url = it }, Modifier.weight(1f), label = { Text(strings.addSubscriptionHint) }, singleLine = true)
            Spacer(Modifier.width(8.dp))
            // The raw text goes straight to the view model, which does any validation and reports
            // problems through addError.
            Button(onClick = { viewModel.addSubscription(url) }) { Text(strings.addLabel) }
        }
        error?.let { Text(it, color = colors.error, fontSize = 12.sp) }
    }
}

/**
 * Shows content in a full-width box only while isLoading is true; otherwise it emits nothing.
 */
@Composable
internal fun LoadingContainer(isLoading: Boolean, content: @Composable () -> Unit) {
    if (isLoading) Box(Modifier.fillMaxWidth()) { content() }
}

/** The provider's logo from [url], with [fallback] until (or unless) it loads. */
@Composable
internal fun SubscriptionLogo(url: String, modifier: Modifier, fallback: @Composable () -> Unit) {
    // Keyed on url, so a new url starts a new fetch. The value starts null, so the fallback shows
    // first. The download and decode run on the IO dispatcher, and any failure, such as a bad URI,
    // a network error or undecodable bytes, leaves null and keeps the fallback.
    val image by produceState<ImageBitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            runCatching { org.jetbrains.skia.Image.makeFromEncoded(URI(url).toURL().readBytes()).toComposeImageBitmap() }.getOrNull()
        }
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        image?.let { Image(it, contentDescription = null, Modifier.fillMaxSize()) } ?: fallback()
    }
}

/** The provider's banner: title, description and a button that opens its link. */
@Composable
internal fun PremiumSettingsRow(title: String, description: String?, url: String?, buttonText: String?, color: String?) {
    // Parses hex after an optional "#" and ORs it with opaque alpha, so "#1E88E5" becomes
    // 0xFF1E88E5. An eight-digit value's alpha is forced to FF. A null or non-hex value falls back
    // to the fixed gold.
    val tint = color?.removePrefix("#")?.toLongOrNull(16)?.let { Color(0xFF000000 or it) } ?: Color(0xFFC9A84C)
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp).background(tint.copy(alpha = 0.12f), RoundedCornerShape(12.dp)).padding(12.dp)) {
        Text(title, color = tint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        description?.let { Text(it, color = tint.copy(alpha = 0.8f), fontSize = 12.sp) }
        // The button appears only for a non-blank url. runCatching swallows failures to open the
        // browser or parse the URI. Without buttonText, the url itself is the label.
        if (!url.isNullOrBlank()) TextButton(onClick = { runCatching { Desktop.getDesktop().browse(URI(url)) } }) {
            Text(buttonText ?: url, color = tint)
        }
    }
}

/** One server: select by click; favourite, connect, details, copy link and delete by its buttons. */
@Composable
internal fun ServerListItem(
    config: VLESSConfig,
    isSelected: Boolean = false,
    isEnabled: Boolean = true,
    isPinned: Boolean = false,
    onConnect: () -> Unit = {},
    onFavorite: () -> Unit = {},
    onDeleteConfig: () -> Unit = {},
    onRequestConfigEdit: (VLESSConfig) -> Unit = {},
    onClose: (VLESSConfig) -> Unit = {},
    onSelect: () -> Unit = {},
    isHighlighted: Boolean = false,
    modifier: Modifier = Modifier,
    onShare: (() -> Unit)? = null,
) {
    val colors = remember { AppColors() }
    val strings = StringsLocal.local.current
    // Used only when the caller passes no onShare.
    val share = LocalServerShare.current
    // A disabled server is drawn at half alpha but stays clickable. A selected row gets the
    // variant background, and a highlighted row gets a primary border.
    Row(
        modifier.fillMaxWidth().alpha(if (isEnabled) 1f else 0.5f)
            .background(if (isSelected) colors.surfaceVariant else colors.surface)
            .border(1.dp, if (isHighlighted) colors.primary else Color.Transparent)
            .clickable(onClick = onSelect).padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onFavorite) {
            Icon(if (isPinned) Icons.Default.Star else Icons.Default.StarBorder, null, tint = Color(0xFFC9A84C))
        }
        Column(Modifier.weight(1f)) {
            // An unnamed server shows its address instead.
            Text(config.name.ifEmpty { config.address }, color = colors.textPrimary, fontSize = 13.sp, maxLines = 1)
            Text("${config.protocol.name.lowercase()} ${config.address}:${config.port}", color = colors.textSecondary, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        }
        Text(LocalServerLatency.current[config.serverKey].orEmpty(), color = colors.accent, fontSize = 11.sp)
        IconButton(onClick = onConnect) { Icon(Icons.Default.PlayArrow, strings.connectLabel, tint = colors.primary) }
        // Calls onRequestConfigEdit and then onClose, both with this config, in that order.
        IconButton(onClick = { onRequestConfigEdit(config); onClose(config) }) { Icon(Icons.Default.Info, strings.detailsLabel, tint = colors.textSecondary) }
        // A non-null onShare returns Unit, so the elvis falls through to the composition-local
        // share only when onShare is null.
        IconButton(onClick = { onShare?.invoke() ?: share(config) }) { Icon(Icons.Default.ContentCopy, strings.copyLinkLabel, tint = colors.textSecondary) }
        IconButton(onClick = onDeleteConfig) { Icon(Icons.Default.Delete, strings.deleteLabel, tint = colors.textSecondary) }
    }
}

/** A server list's header: its count (selects), a menu button, and an action that asks to confirm. */
@Composable
internal fun ServerMenuRow(serverCount: Int, isActive: Boolean, isDimmed: Boolean, onMenu: () -> Unit, onSelect: () -> Unit, onConfirmRequest: () -> Unit) {
    val colors = remember { AppColors() }
    // Clicking anywhere on the row except the buttons selects it. Dimming changes only the look.
    Row(Modifier.fillMaxWidth().alpha(if (isDimmed) 0.6f else 1f).clickable(onClick = onSelect).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("$serverCount", color = if (isActive) colors.primary else colors.textPrimary, fontSize = 12.sp, modifier = Modifier.weight(1f))
        // Deleting only asks for confirmation through the callback; the caller decides whether
        // anything is removed.
        IconButton(onClick = onConfirmRequest) { Icon(Icons.Default.Delete, null, tint = colors.textSecondary) }
        IconButton(onClick = onMenu) { Icon(Icons.Default.MoreHoriz, null, tint = colors.textSecondary) }
    }
}

/** The subscription's management row, opened from the card's menu: refresh and delete. */
@Composable
internal fun SubscriptionItem(
    subscription: Subscription,
    serverCount: Int,
    isExpanded: Boolean,
    isActive: Boolean,
    hideExpanded: Boolean,
    onClick: () -> Unit,
    onToggleExpanded: () -> Unit,
    onDelete: () -> Unit,
    onGroupMenuRequest: () -> Unit,
    onRequestUpdate: () -> Unit,
) {
    val colors = remember { AppColors() }
    val strings = StringsLocal.local.current
    // A click on the card runs onGroupMenuRequest first and onClick second.
    Row(
        Modifier.fillMaxWidth().background(if (isActive) colors.surfaceVariant else colors.surface, RoundedCornerShape(12.dp))
            .clickable { onGroupMenuRequest(); onClick() }.padding(horizontal = 14.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(subscription.url, Modifier.weight(1f), color = colors.textSecondary, fontSize = 11.sp, maxLines = 1)
        Text("$serverCount", color = colors.accent, fontSize = 11.sp)
        // Disabled only when the list is both expanded and marked to hide expansion; any other
        // combination leaves it clickable.
        IconButton(onClick = onToggleExpanded, enabled = !(isExpanded && hideExpanded)) {
            Icon(Icons.Default.MoreHoriz, null, tint = colors.textSecondary)
        }
        IconButton(onClick = onRequestUpdate) { Icon(Icons.Default.Refresh, strings.refresh, tint = colors.textSecondary) }
        IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, strings.deleteLabel, tint = colors.error) }
    }
}

/** A server's details and the Xray JSON that buildConfig makes for it. */
@Composable
private fun ServerDetailsDialog(config: VLESSConfig, viewModel: HomeViewModel, onDismiss: () -> Unit) {
    val strings = StringsLocal.local.current
    // Built once per config, with a null second argument and the settings current at that moment,
    // then pretty-printed with two-space indents. Any failure shows the exception's text instead,
    // so the dialog still opens. Later settings changes do not rebuild it while the config stays
    // the same.
    val json = remember(config) { runCatching { org.json.JSONObject(XrayConfigBuilder.buildConfig(config, null, viewModel.preferences.appSettings)).toString(2) }.getOrElse { it.toString() } }
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = ServersScreenSingletons.infoIconLambda,
        title = { Text(config.name.ifEmpty { config.address }) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                Text("${config.protocol} ${config.address}:${config.port} ${config.network}/${config.security}", fontSize = 12.sp)
                Text(json, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
        },
        confirmButton = {
            TextButton(onClick = { copyToClipboard(json) }) {
                ServersScreenSingletons.copyButtonIconLambda()
                ServersScreenSingletons.copyJsonTextLambda()
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(strings.closeLabel) } },
    )
}
