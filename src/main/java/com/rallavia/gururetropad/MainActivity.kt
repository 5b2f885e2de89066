/*
 * Builds the root Compose screen: it holds all UI state, reads version and changelog JSON from
 * assets, and passes everything to RetroPadAppContent inside a dark Material theme. Status text
 * reported by the keyboard's observer drives the mode, and a status starting with "Connesso"
 * switches to game mode and closes any open menu dialog. Game mode locks landscape, keeps the
 * screen on and hides the system bars, while leaving it restores portrait and shows them again.
 * While HID runs with a chosen host, the connection state is polled and written into the status
 * text. Opening the "devices" dialog while it runs loads the bonded hosts.
 */
@file:JvmName("MainActivityKt")

package com.rallavia.gururetropad

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlin.math.sqrt
import kotlinx.coroutines.delay
import org.json.JSONObject

/** The launcher activity: creates the HID controller and shows [RetroPadApp] with it. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 31 the Bluetooth calls need the runtime permission BLUETOOTH_CONNECT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)
        }
        val keyboard = HidKeyboard(this)
        setContent { RetroPadApp(keyboard) }
    }
}

/**
 * Every piece of state is remembered here, so it survives recomposition, and its holder is handed
 * down to the content composable, which writes it.
 */
@Composable
private fun RetroPadApp(keyboard: HidKeyboard) {
    val hidRunningState = remember { mutableStateOf(false) }
    var hidRunning by hidRunningState
    val hidTextState = remember { mutableStateOf("Controllo supporto HID…") }
    var hidText by hidTextState
    val selectedHostState = remember { mutableStateOf<BluetoothDevice?>(null) }
    var selectedHost by selectedHostState
    val bondedDevicesState = remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    var bondedDevices by bondedDevicesState
    val pressedKeysState = remember { mutableStateOf<Set<String>>(emptySet()) }
    val gameModeState = remember { mutableStateOf(false) }
    var gameMode by gameModeState
    val menuOpenState = remember { mutableStateOf(false) }
    // An empty string means no dialog is open, and "devices" selects the bonded-device list loaded
    // further down.
    val menuDialogState = remember { mutableStateOf("") }
    var menuDialog by menuDialogState
    val activityContext = LocalContext.current
    val uriHandler = LocalUriHandler.current

    // The preferences file is opened once and reused across recompositions.
    val keysPreferences = remember { activityContext.getSharedPreferences("retropad-settings", Context.MODE_PRIVATE) }
    val gamepadEnabledState = remember { mutableStateOf(false) }
    var gamepadEnabled by gamepadEnabledState
    // Parsed once; a missing or malformed asset gives an empty object instead of throwing, so the
    // dialog shows its defaults.
    val versionInfo = remember {
        runCatching {
            JSONObject(activityContext.assets.open("grp-version.json").bufferedReader().use { it.readText() })
        }.getOrElse { JSONObject() }
    }

    val changelog = remember {
        runCatching {
            JSONObject(activityContext.assets.open("grp-changelog.json").bufferedReader().use { it.readText() })
        }.getOrElse { JSONObject() }
    }

    // Keyed on Unit, so the observer is registered once for this composition, and each callback
    // replaces the status text.
    LaunchedEffect(Unit) {
        keyboard.observe { hidText = it }
    }

LaunchedEffect(gamepadEnabled) {
    keyboard.setGamepadMode(gamepadEnabled)
}


    // Reruns on every status change, and this prefix match is the only place that turns game mode
    // on.
    LaunchedEffect(hidText) {
        if (hidText.startsWith("Connesso")) {
            gameMode = true
            menuDialog = ""
        }
    }

    // Polls the host connection up to 12 times while HID is running.
    LaunchedEffect(hidRunning, selectedHost) {
        // Needs both HID running and a selected host; changing either key restarts the effect and
        // cancels a poll already running.
        if (!hidRunning) return@LaunchedEffect
        val target = selectedHost ?: return@LaunchedEffect
        var connected = false
        repeat(12) {
            when (keyboard.connectionState(target)) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // A null or blank device name falls back to a generic label.
                    hidText = "Connesso a ${target.name?.takeIf { it.isNotBlank() } ?: "Mac"}"
                    connected = true
                    return@LaunchedEffect
                }
                BluetoothProfile.STATE_CONNECTING -> hidText = "Connessione a ${target.name?.takeIf { it.isNotBlank() } ?: "computer"}…"
            }
            // With 750 ms between checks, 12 checks span about 9 seconds.
            delay(750)
        }
        // The state is read once more before failure is reported, so a connection made during the
        // last delay still counts.
        if (!connected && keyboard.connectionState(target) != BluetoothProfile.STATE_CONNECTED) {
            hidText = "Non connesso: collega Guru RetroPad dal Bluetooth del Mac"
        }
    }

    // Keyed on gameMode, so every toggle reapplies the window setup for the new mode.
    DisposableEffect(gameMode) {
        val activity = activityContext as? Activity
        if (activity != null && gameMode) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // API 30 and later use the WindowInsetsController, while older releases fall back to
            // the deprecated systemUiVisibility flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.window.insetsController?.hide(android.view.WindowInsets.Type.systemBars())
            } else {
                @Suppress("DEPRECATION")
                activity.window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        } else if (activity != null) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.window.insetsController?.show(android.view.WindowInsets.Type.systemBars())
            } else {
                @Suppress("DEPRECATION")
                activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }
        onDispose { }
    }

    // Back is intercepted only in game mode, where it returns to the menu layout instead of
    // leaving the activity.
    BackHandler(enabled = gameMode) { gameMode = false }

    LaunchedEffect(hidRunning, menuDialog) {
        if (hidRunning && menuDialog == "devices") {
            // Any exception thrown while listing hosts leaves an empty list instead of crashing
            // the composition.
            bondedDevices = runCatching { keyboard.bondedHosts() }.getOrDefault(emptyList())
        }
    }

    MaterialTheme(colorScheme = darkColorScheme(
        primary = Violet,
        secondary = Mint,
        background = Ink,
        surface = Panel,
    )) {
        RetroPadAppContent(keyboard = keyboard,
            gameMode = gameModeState,
            status = hidTextState,
            pressedKeys = pressedKeysState,
            gamepadEnabled = gamepadEnabledState,
            uriHandler = uriHandler,
            menuOpen = menuOpenState,
            screenName = menuDialogState,
            hidRunning = hidRunningState,
            deviceList = bondedDevicesState,
            deviceSelection = selectedHostState,
            versionInfo = versionInfo,
            changelog = changelog)
    }
}

/**
 * Ink is the theme background and Panel the surface, with Violet and Mint as primary and
 * secondary.
 *
 * Colors shared by the screens here; only Mint is internal and so visible elsewhere in the module,
 * the rest are private to this file.
 */
private val Ink = Color(0xFF101019)

private val Panel = Color(0xFF1B1B29)

private val Violet = Color(0xFFB388FF)

internal val Mint = Color(0xFF75F0C0)

private val Blue = Color(0xFF69C9FF)

private val Coral = Color(0xFFFF7F9D)

/*
 * Renders the app's main Compose UI from state held by the caller, switching between a full-screen
 * gamepad and a scrolling home page according to the gameMode flag. A second string state,
 * screenName, picks which modal dialog (devices, about or controls) is laid over either page, and
 * an empty value shows none. The overflow menu writes that string and each dialog clears it, so
 * opening and closing screens only means assigning one shared value. Stick input from the gamepad
 * goes straight to the HidKeyboard, and key presses get both the keyboard and the pressedKeys set.
 */

/**
 * Owns no state of its own: every flag comes in as a MutableState, so writes made here recompose
 * whichever caller holds it. This function never reads deviceList, deviceSelection and hidRunning
 * and only passes them on to DevicesPanel.
 */
@Composable
private fun RetroPadAppContent(
    keyboard: HidKeyboard,
    gameMode: MutableState<Boolean>,
    status: MutableState<String>,
    pressedKeys: MutableState<Set<String>>,
    gamepadEnabled: MutableState<Boolean>,
    uriHandler: UriHandler,
    menuOpen: MutableState<Boolean>,
    screenName: MutableState<String>,
    deviceList: MutableState<List<BluetoothDevice>>,
    deviceSelection: MutableState<BluetoothDevice?>,
    hidRunning: MutableState<Boolean>,
    versionInfo: JSONObject?,
    changelog: JSONObject?
) {
    // The dialogs below sit outside this if/else, so an open screenName shows its dialog over the
    // gamepad as well as over the home page.
    if (gameMode.value) {
        // The stick lambda forwards left-or-right, both axes and the active flag to keyboard.stick
        // unchanged. The last lambda clears gameMode, which brings the home page back on the next
        // recomposition.
        GamepadScreen(
            status.value,
            pressedKeys.value,
            gamepadEnabled.value,
            { pressKey(keyboard, pressedKeys, it) },
            { releaseKey(keyboard, pressedKeys, it) },
            { left, x, y, active -> keyboard.stick(left, x, y, active) },
            { gameMode.value = false }
        )
    } else {
        // Scrolling is applied before the status-bar inset and padding, so those insets sit inside
        // the scrolled content and move with it, while the background still fills the whole
        // screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Ink)
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the title take whatever width the button and menu icon leave
                // free, which pushes them to the end of the row.
                Text("GURU RETROPAD", modifier = Modifier.weight(1f), color = Violet, fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                // Only sets the gameMode flag, which swaps in the gamepad screen; this click
                // makes no keyboard call.
                Button(onClick = { gameMode.value = true }) {
                    Text("Connetti")
                }

                // The Box anchors the DropdownMenu to the icon button, so the menu opens next to
                // it.
                Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = { menuOpen.value = true }) { Text("⋮") }
                    DropdownMenu(
                        expanded = menuOpen.value,
                        onDismissRequest = { menuOpen.value = false }
                    ) {
                        // The menu items get a callback that closes the menu and a setter for
                        // screenName, which is how they open the dialogs further down.
                        moreMenuContent(uriHandler, { menuOpen.value = false }, { screenName.value = it })
                    }
                }
            }

            Text("Il tuo telefono,\nuna nuova console.", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold, lineHeight = 38.sp)
            Text("Controller wireless per giochi retro e web", color = Color.LightGray)

            Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Panel)) {
                Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("CONTROLLER", color = Mint, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text("Stato: ${status.value}", color = Color.LightGray, fontSize = 13.sp)
                        Text("Per collegare un dispositivo o modificare la connessione, apri il menu ⋮ in alto.", color = Color.LightGray, fontSize = 13.sp)
                }
            }

            TextButton(onClick = { uriHandler.openUri("https://studio.example") }) { Text("Sito web") }
        }
    }

    // Each dialog is keyed to one exact screenName value, so at most one is shown at a time.
    // Dismissing it with back or an outside tap resets the name to empty, which removes it.
    if (screenName.value == "devices") {
        Dialog(onDismissRequest = { screenName.value = "" }) {
            Surface(shape = RoundedCornerShape(24.dp), color = Panel) {
                DevicesPanel(keyboard, running = hidRunning, devices = deviceList, selected = deviceSelection, lastStatus = status, screenName = screenName)
            }
        }
    }

    if (screenName.value == "about") {
        Dialog(onDismissRequest = { screenName.value = "" }) {
            Surface(shape = RoundedCornerShape(24.dp), color = Panel) {
                Column(modifier = Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("GURU RETROPAD", color = Mint, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // A missing "version" key shows the built-in default version string instead.
                    Text("Versione ${versionInfo?.optString("version", "0.1.6")}", color = Color.White)
                    // A missing "title" key falls back to the default heading string.
                    Text(changelog?.optString("title", "Novità").toString(), color = Violet, fontWeight = FontWeight.Bold)
                    // Nothing is drawn when "entries" is absent or not an array. Each element is
                    // read with optString, so a non-string entry is shown as its string form.
                    changelog?.optJSONArray("entries")?.let { entries -> for (i in 0 until entries.length()) { Text("• ${entries.optString(i)}", color = Color.LightGray) } }
                    TextButton(onClick = { uriHandler.openUri("https://studio.example") }) { Text("Sito web") }
                    TextButton(onClick = { screenName.value = "" }, modifier = Modifier.align(Alignment.End)) { Text("Chiudi") }
                }
            }
        }
    }

    // gamepadEnabled is read here for display only; the gamepad screen receives its value as a
    // plain Boolean.
    if (screenName.value == "controls") {
        Dialog(onDismissRequest = { screenName.value = "" }) {
            Surface(shape = RoundedCornerShape(24.dp), color = Panel) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    Text("MODALITÀ CONTROLLI", color = Mint, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                            Text("Due stick analogici", color = Color.White, fontWeight = FontWeight.Bold)
                            Text("Invia gli assi X/Y di un gamepad Bluetooth HID.", color = Color.LightGray, fontSize = 12.sp)
                        }
                        Switch(checked = gamepadEnabled.value, onCheckedChange = { gamepadEnabled.value = it })
                    }
                    // Gives the keyboard-command fallback as the reason to turn the switch off.
                    Text("Se il Mac o il gioco non li rileva, disattiva l’opzione per tornare ai comandi tastiera.", color = Color.LightGray, fontSize = 12.sp)
                    TextButton(onClick = { screenName.value = "" }, modifier = Modifier.align(Alignment.End)) { Text("Chiudi") }
                }
            }
        }
    }

}

// The ⋮ menu's items: three open a dialog by its screen name, the last opens the vendor's site.
@Composable
private fun moreMenuContent(uriHandler: UriHandler, closeMenu: () -> Unit, openScreen: (String) -> Unit) {
    val texts = ComposableSingletons_MainActivityKt
    DropdownMenuItem(text = texts.devicesItemText, onClick = { closeMenu(); openScreen("devices") })
    DropdownMenuItem(text = texts.controlsItemText, onClick = { closeMenu(); openScreen("controls") })
    DropdownMenuItem(text = texts.aboutItemText, onClick = { closeMenu(); openScreen("about") })
    DropdownMenuItem(text = texts.vendorItemText, onClick = { closeMenu(); uriHandler.openUri("https://vendor.example") })
}

/*
 * Lays out a landscape touch gamepad as one composable in three weighted columns: shoulder keys, a
 * D-pad and an optional left stick on the left, title, connection status, Select/Start and a menu
 * button in the middle, and the mirror set on the right. Every key receives the same pressed set
 * and down/up callbacks, so press state lives with the caller. Sticks report through onStick, and
 * the menu button calls onMenu. All sizes derive from the height of the enclosing constraints.
 */
// ─── UI landscape ─────────────────────────────────────────────────────────────
@Composable
private fun BoxWithConstraintsScope.GamepadLayout(
    analogMode: Boolean,
    pressed: Set<String>,
    down: (String) -> Unit,
    up: (String) -> Unit,
    onStick: (left: Boolean, x: Float, y: Float, active: Boolean) -> Unit,
    onMenu: () -> Unit,
    status: String
) {
    // maxHeight comes from the BoxWithConstraintsScope receiver, so the layout rescales whenever
    // the incoming height constraint changes.
    val maxH = maxHeight

    // Button size scales with the available height, clamped per layout mode
    val compactD = (maxH * 0.13f).coerceIn(44.dp, 54.dp)
    // With maxH = 300dp, compactD is 39dp, clamped up to 44dp, and largeD is 57dp, which stays
    // inside 56..76dp.
    val largeD = (maxH * 0.19f).coerceIn(56.dp, 76.dp)
    val d = if (analogMode) compactD else largeD

    // Shoulder keys are 72% of d, computed on the raw float and wrapped back into dp: d = 54dp
    // gives 38.88dp.
    val two = (d.value * 0.72f).dp

    // The side columns take 0.35 each and the centre 0.30, so the weights sum to 1 and fill the
    // row.
    Row(
        Modifier.fillMaxSize().padding(horizontal = 22.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {

        // LEFT : dorsali, D-PAD e, se analogMode, stick sinistro
        Column(
            Modifier.weight(0.35f).fillMaxHeight(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                PadKey("L2", two, Blue, pressed, down, up)
                PadKey("L1", two, Violet, pressed, down, up)
            }

            Dpad(d, pressed, down, up)

            // The stick is 2.25 times d, so 54dp gives 121.5dp. It exists only in analog mode.
            if (analogMode) TouchStick(true, (d.value * 2.25f).dp, onStick)

            // With SpaceBetween, this spacer is the last child. The D-pad therefore sits between
            // the shoulder row and the bottom edge even when no stick is shown.
            Spacer(Modifier.height(2.dp))
        }

        // CENTER : logo + status + menu sulla linea centrale
        Column(
            Modifier.weight(0.30f).fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "GURU",
                color = Violet,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 5.sp
            )
            Text(
                "RETROPAD",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 2.sp
            )
            Spacer(Modifier.height(8.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The dot and label test the same case-sensitive prefix. Any status not starting
                // with "Connesso", including an empty one, shows coral and the reconnecting label.
                Box(
                    Modifier.size(7.dp).background(
                        if (status.startsWith("Connesso")) Mint else Coral,
                        CircleShape
                    )
                )
                Text(
                    if (status.startsWith("Connesso")) "CONNESSO" else "RICONNESSIONE…",
                    color = Color.LightGray,
                    fontSize = 9.sp,
                    letterSpacing = 1.sp
                )
            }

            Spacer(Modifier.height(18.dp))

            // Select / Start solo in grigio/viola
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Select and Start use a fixed 66dp instead of d, so they do not scale with screen
                // height.
                PadKey("Select", 66.dp, Panel, pressed, down, up, round = false)
                PadKey("Start", 66.dp, Violet, pressed, down, up, round = false)
            }

            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onMenu) {
                Text("≡  Apri menu", color = Violet, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }

        // RIGHT : dorsali, tasti frontali e, se analogMode, stick destro
        Column(
            Modifier.weight(0.35f).fillMaxHeight(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                PadKey("R1", two, Violet, pressed, down, up)
                PadKey("R2", two, Blue, pressed, down, up)
            }

            // Face buttons share size d with the D-pad, keeping both sides symmetric.
            FaceButtons(d, pressed, down, up)

            if (analogMode) TouchStick(false, (d.value * 2.25f).dp, onStick)

            Spacer(Modifier.height(2.dp))
        }
    }

    // This caption sits outside the Row, and its align modifier comes from the Box scope. It is
    // therefore placed at the bottom centre of the whole area, drawn over the Row.
    Text(
        "TOUCH CONTROLLER",
        Modifier.align(Alignment.BottomCenter).padding(bottom = 3.dp),
        color = Color(0xFF777388),
        fontSize = 8.sp,
        letterSpacing = 2.sp
    )
}

/*
 * Draws a round Compose analog stick and turns one finger's drag into a knob position clamped to
 * the unit circle. Each gesture follows the first pointer down and measures its offset from the
 * centre in units of 30% of the smaller side. It stores the result in state that the Canvas reads
 * to place the knob, and reports it through onMove with the pressed flag true. When that pointer
 * lifts or disappears, the state resets to the centre and onMove gets one last zero report with
 * pressed false.
 */
// Round analog stick: reports the knob position (each axis in -1..1) through onMove.
@Composable
private fun TouchStick(
    left: Boolean,
    diameter: Dp,
    onMove: (Boolean, Float, Float, Boolean) -> Unit
) {
    // The state is keyed on left, so changing the side starts it again at rest in the centre.
    var xOffset by remember(left) { mutableFloatStateOf(0f) }
    var yOffset by remember(left) { mutableFloatStateOf(0f) }
    var pressed by remember(left) { mutableStateOf(false) }

    Box(
        Modifier
            .size(diameter)
            .background(Color(0xFF11121B).copy(alpha = 0.8f), CircleShape)
            .pointerInput(left) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    pressed = true
                    var position = down.position
                    while (true) {
                        // Maximum knob travel matches the drawing scale below
                        val travel = (minOf(size.width, size.height) * 0.3f).coerceAtLeast(1f)
                        // For example, on a 200 by 200 box the travel is 60, so a touch at (160,
                        // 100) gives x = 60 / 60 = 1 and y = 0.
                        var x = (position.x - size.width / 2f) / travel
                        var y = (position.y - size.height / 2f) / travel
                        val length = sqrt(x * x + y * y)
                        // The vector is scaled back onto the circle, keeping its direction, so
                        // (1.2, 1.6) with length 2 becomes (0.6, 0.8), and a diagonal never goes
                        // past full deflection.
                        if (length > 1f) {
                            x /= length
                            y /= length
                        }
                        xOffset = x
                        yOffset = y
                        onMove(left, x, y, true)

                        val event = awaitPointerEvent()
                        // The loop ends if the tracked pointer is missing from the event, as well
                        // as when it lifts.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        // The change is consumed so that enclosing gesture handlers do not also
                        // act on this drag.
                        change.consume()
                        position = change.position
                    }
                    // This reset runs after either break, so callers always get a release report
                    // once the gesture ends.
                    pressed = false
                    xOffset = 0f
                    yOffset = 0f
                    onMove(left, 0f, 0f, false)
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val cx = size.width / 2
            val cy = size.height / 2
            val center = Offset(cx, cy)

            // Outer ring
            drawCircle(
                color = Color.White.copy(alpha = 0.12f),
                radius = size.minDimension * 0.48f,
                center = center
            )
            drawCircle(
                color = Violet.copy(alpha = 0.24f),
                radius = size.minDimension * 0.31f,
                center = center
            )

            val stickColor = if (pressed) Mint else Color(0xFFAAA6BD)
            val stickR = size.minDimension * 0.23f

            drawCircle(
                color = stickColor,
                radius = stickR,
                center = Offset(cx + xOffset * size.minDimension * 0.3f, cy + yOffset * size.minDimension * 0.3f)
            )
        }
        Text(
            text = if (left) "L3" else "R3",
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 2.dp),
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/*
 * Builds two composable controller clusters, a directional pad and a diamond of four face buttons,
 * from PadKey calls. Both clusters take one key size, the set of pressed labels and the down/up
 * callbacks, and pass them unchanged to every key, so press state is held by the caller.
 */
// Directional pad: up, then left / center hub / right, then down.
@Composable
private fun Dpad(size: Dp, pressed: Set<String>, down: (String) -> Unit, up: (String) -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        PadKey("\u2191", size, Panel, pressed, down, up, false)
        Row(verticalAlignment = Alignment.CenterVertically) {
            PadKey("\u2190", size, Panel, pressed, down, up, false)
            // The hub is a plain circle sized at 0.68 of a key, e.g. 34dp for a 50dp key, and is
            // not a PadKey.
            Box(Modifier.size(size * 0.68f).background(Ink, CircleShape))
            PadKey("\u2192", size, Panel, pressed, down, up, false)
        }
        PadKey("\u2193", size, Panel, pressed, down, up, false)
    }
}

// Face buttons laid out in a diamond: Y on top, X and B in the middle, A at the bottom.
@Composable
private fun FaceButtons(size: Dp, pressed: Set<String>, down: (String) -> Unit, up: (String) -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        PadKey("Y", size, Mint, pressed, down, up)
        Row(verticalAlignment = Alignment.CenterVertically) {
            PadKey("X", size, Blue, pressed, down, up)
            // The gap is 0.32 of a key, so with 60dp keys X and B sit 19.2dp apart.
            Spacer(Modifier.width(size * 0.32f))
            PadKey("B", size, Coral, pressed, down, up)
        }
        PadKey("A", size, Violet, pressed, down, up)
    }
}

/*
 * Draws one gamepad key that reports press and release by its label, and provides setters that
 * write new values into Compose state holders. PadKey only reads the shared pressed set to choose
 * its fill, shadow and text colour, so the caller must add and remove labels in its down and up
 * callbacks for a key to look held. The setters only assign the value, and readers of that state
 * recompose.
 */
// Pad key button for the gamepad layout and setters for the screen's state holders.


@Composable
private fun PadKey(label: String, size: Dp, color: Color, pressed: Set<String>, down: (String) -> Unit, up: (String) -> Unit, round: Boolean = true, compact: Boolean = false) {
    // The key never changes pressed itself, so it looks held only after the caller's down callback
    // adds its label.
    val active = label in pressed
    // Released keys are dimmed; the L2/R2 triggers more strongly than the rest.
    val fill = if (!active) color.copy(alpha = if (label == "L2" || label == "R2") 0.28f else 0.68f) else color
    val shape = if (round) CircleShape else RoundedCornerShape(18.dp)
    Surface(
        modifier = Modifier
            .size(size)
            .pointerInput(label) {
                awaitEachGesture {
                    // Each gesture follows only the first finger, so a second finger on a key
                    // already held does not call down again.
                    val down0 = awaitFirstDown()
                    down(label)
                    do {
                        val event = awaitPointerEvent()
                        // The loop ends once the first pointer is missing or lifted, so one press
                        // then lift of "A" gives down("A") followed by up("A").
                        if (event.changes.none { it.id == down0.id && it.pressed }) break
                    } while (true)
                    up(label)
                }
            },
        shape = shape,
        color = fill,
        shadowElevation = if (active) 1.dp else 8.dp
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                label,
                color = if (active) Ink else Color.White,
                fontSize = if (compact) 9.sp else if (label.length > 1) 11.sp else 23.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = if (compact) 1.sp else 0.sp
            )
        }
    }
}

private fun setStringState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDeviceState(state: MutableState<BluetoothDevice?>, value: BluetoothDevice?) {
    state.value = value
}

private fun setDeviceListState(state: MutableState<List<BluetoothDevice>>, value: List<BluetoothDevice>) {
    state.value = value
}

private fun setKeySetState(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

private fun setLabelState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setHidRunning(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun hidStatus(state: MutableState<String>): String = state.value

private fun isHidRunning(state: MutableState<Boolean>): Boolean = state.value

private fun pairedDevices(state: MutableState<List<BluetoothDevice>>): List<BluetoothDevice> = state.value

private fun selectedDevice(state: MutableState<BluetoothDevice?>): BluetoothDevice? = state.value

/**
 * Writes through floatValue, the unboxed Float accessor of MutableFloatState.
 */
fun setStickXState(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

fun setStickYState(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

/*
 * Builds two Compose screens for a Bluetooth HID controller: a full-screen gamepad layout and a
 * device panel that starts or stops the HID service and lists paired devices. The panel's state
 * lives in MutableState holders passed in by the caller. It reads and writes them only through
 * helpers such as isHidRunning and setDeviceListState, so any change made there triggers
 * recomposition. Clicking a device records it as selected before asking the keyboard to connect to
 * it.
 */

/**
 * Fills the screen with a dark three-stop diagonal gradient. It hands every input callback and its
 * own constraints scope to GamepadLayout, so that function receives the box's measured size.
 */
@Composable
private fun GamepadScreen(
    status:String,
    pressed: Set<String>,
    analogMode: Boolean,
    down: (String) -> Unit,
    up: (String) -> Unit,
    moveStick: (left: Boolean, x: Float, y: Float, active: Boolean) -> Unit,
    exit: () -> Unit
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(Color(0xFF0B0D14), Color(0xFF201832), Color(0xFF0A1720))))
    ) {
        GamepadLayout(analogMode, pressed, down, up, moveStick, exit, status = status)
    }
}

@Composable
private fun DevicesPanel(
    keyboard: HidKeyboard,
    running: MutableState<Boolean>,
    devices: MutableState<List<BluetoothDevice>>,
    selected: MutableState<BluetoothDevice?>,
    lastStatus: MutableState<String>,
    screenName: MutableState<String>
) {
    // Caps the panel at 620 dp tall and makes it scroll vertically, so a long paired device list
    // stays reachable on short screens.
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp).heightIn(max = 620.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("DISPOSITIVI", color = Mint, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("Stato HID: ${hidStatus(lastStatus)}", color = Color.LightGray)
        // Remembered per keyboard so recompositions reuse the same click handler; the running
        // state is read when the button is clicked, not when the handler is built.
        val toggle = remember(keyboard) { { hidToggle(keyboard, running, devices) } }
        Button(onClick = toggle, modifier = Modifier.fillMaxWidth()) {
            Text(if (isHidRunning(running)) "Interrompi Bluetooth HID" else "Avvia Bluetooth HID")
        }
        Text("Dispositivi associati", color = Violet, fontWeight = FontWeight.Bold)
        // The empty-list message depends on whether HID is running: stopped means the list has not
        // been loaded yet, running means none were found.
        if (pairedDevices(devices).isEmpty()) Text(if (isHidRunning(running)) "Nessun dispositivo associato trovato." else "Avvia HID per caricare i dispositivi associati.", color = Color.LightGray)
        for (device in pairedDevices(devices)) {
            // Fall back to the address when the device has no usable name
            val name = device.name?.takeIf { it.isNotBlank() } ?: "Dispositivo Bluetooth • ${device.address}"
            // Keyed on both the device and the keyboard, so each button keeps a handler bound to
            // its own device.
            val connect = remember(device, keyboard) { { connectDevice(device, keyboard, selected) } }
            OutlinedButton(onClick = connect, modifier = Modifier.fillMaxWidth()) { Text(name) }
        }
        // Falls back to nessuno when nothing is selected or when the selected device reports no
        // name.
        Text("Selezionato: ${selectedDevice(selected)?.name ?: "nessuno"}", color = Mint, fontSize = 12.sp)
        // Created once with no keys; the OK button passes an empty string to setStringState for
        // screenName.
        val clear = remember {{ setStringState(screenName, "") }}
        TextButton(onClick = clear, modifier = Modifier.align(Alignment.End)) { Text("OK") }
    }
}

// Starts the HID service, or stops it and clears the paired device list
private fun hidToggle(keyboard: HidKeyboard, running: MutableState<Boolean>, devices: MutableState<List<BluetoothDevice>>) {
    // Each branch updates the running flag right after the keyboard call, so the button label and
    // empty-list message flip on the next recomposition; stopping also empties the device list so
    // stale devices are not shown.
    if (!isHidRunning(running)) { keyboard.start(); setHidRunning(running, true) }
    else { keyboard.stop(); setHidRunning(running, false); setDeviceListState(devices, emptyList()) }
}

/**
 * The selection is stored before the connect call, so the selected-device label updates whatever
 * connect then does.
 */
private fun connectDevice(device: BluetoothDevice, keyboard: HidKeyboard, selected: MutableState<BluetoothDevice?>) {
    setDeviceState(selected, device)
    keyboard.connect(device)
}

// The gamepad's down callback: the key looks held and its press goes to the host.
private fun pressKey(keyboard: HidKeyboard, pressedKeys: MutableState<Set<String>>, label: String) {
    setKeySetState(pressedKeys, pressedKeys.value + label)
    keyboard.keyDown(label)
}

// The gamepad's up callback: the key looks released and its release goes to the host.
private fun releaseKey(keyboard: HidKeyboard, pressedKeys: MutableState<Set<String>>, label: String) {
    setKeySetState(pressedKeys, pressedKeys.value - label)
    keyboard.keyUp(label)
}
