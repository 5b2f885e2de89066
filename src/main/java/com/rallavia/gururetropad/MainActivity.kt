/*
 * Builds the root Compose screen: it holds all UI state, reads version and changelog JSON from
 * assets, and passes everything to RetroPadAppContent inside a dark Material theme. Status text
 * reported by the keyboard's observer drives the mode, and a status starting with "Connesso"
 * switches to game mode and closes any open menu dialog. Game mode locks landscape, keeps the
 * screen on and hides the system bars, while leaving it restores portrait and shows them again.
 * While testing with a chosen host, the connection state is polled and written into the status
 * text. Opening the "devices" dialog during testing loads the bonded hosts.
 */
package com.rallavia.gururetropad

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Every piece of state is remembered here, so it survives recomposition and is handed down
 * read-only to the content composable.
 */
@Composable
private fun RetroPadApp(keyboard: HidKeyboard) {
    var testing by remember { mutableStateOf(false) }
    var hidText by remember { mutableStateOf("Controllo supporto HID…") }
    var hostping by remember { mutableStateOf<BluetoothDevice?>(null) }
    var bondedDevices by remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    var savedKeys by remember { mutableStateOf<Set<String>>(emptySet()) }
    var gameMode by remember { mutableStateOf(false) }
    var overlayEdit by remember { mutableStateOf(false) }
    // An empty string means no dialog is open, and "devices" selects the bonded-device list loaded
    // further down.
    var menuDialog by remember { mutableStateOf("") }
    val activityContext = LocalContext.current
    val uriHandler = LocalUriHandler.current

    // The preferences file is opened once and reused across recompositions.
    val keysPreferences = remember { activityContext.getSharedPreferences("retropad-settings", Context.MODE_PRIVATE) }
        var gamepadEnabled by remember { mutableStateOf(false) }
    // Parsed once; a missing or malformed asset gives null instead of throwing, so consumers must
    // accept null.
    val versionInfo = remember {
        runCatching {
            JSONObject(activityContext.assets.open("grp-version.json").bufferedReader().use { it.readText() })
        }.getOrNull()
    }

    val changelog = remember {
        runCatching {
            JSONObject(activityContext.assets.open("grp-changelog.json").bufferedReader().use { it.readText() })
        }.getOrNull()
    }

    // Keyed on Unit, so the observer is registered once for this composition, and each callback
    // replaces the status text.
    LaunchedEffect(Unit) {
        keyboard.observe { hidText = it }
    }

LaunchedEffect(gamepadEnabled) {
    keyboard.setGamepadMode(false)
}


    // Reruns on every status change, and this prefix match is the only place that turns game mode
    // on.
    LaunchedEffect(hidText) {
        if (hidText.startsWith("Connesso")) {
            gameMode = true
            menuDialog = ""
        }
    }

    // Polls the host connection up to 12 times while testing.
    LaunchedEffect(testing, hostping) {
        // Needs both testing and a selected host; changing either key restarts the effect and
        // cancels a poll already running.
        if (!testing) return@LaunchedEffect
        val target = hostping ?: return@LaunchedEffect
        var connected = false
        repeat(12) {
            when (keyboard.connectionState(target)) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // A null or blank device name falls back to a generic label.
                    hidText = "Connesso a ${target.name?.takeIf { it.isNotBlank() } ?: "Mac"}"
                    connected = true
                    return@repeat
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

    LaunchedEffect(testing, menuDialog) {
        if (testing && menuDialog == "devices") {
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
            gameMode = gameMode,
            hidText = hidText,
            savedKeys = savedKeys,
            gamepadEnabled = gamepadEnabled,
            uriHandler = uriHandler,
            overlayEdit = overlayEdit,
            menuDialog = menuDialog,
            testing = testing,
            bondedDevices = bondedDevices,
            hostping = hostping,
            versionInfo = versionInfo,
            changelog = changelog)
    }
}

/**
 * Ink is the theme background and Panel the surface, with Violet and Mint as primary and
 * secondary.
 */
private val Ink = Color(0xFF101019)

private val Panel = Color(0xFF1B1B29)

private val Violet = Color(0xFFB388FF)

private val Mint = Color(0xFF75F0C0)

private val Blue = Color(0xFF69C9FF)

private val Coral = Color(0xFFFF7F9D)
