/*
 * Builds two Compose screens for a Bluetooth HID controller: a full-screen gamepad layout and a
 * device panel that starts or stops the HID service and lists paired devices. The panel's state
 * lives in MutableState holders passed in by the caller. It reads and writes them only through
 * helpers such as isHidRunning and setPairedDevices, so any change made there triggers
 * recomposition. Clicking a device records it as selected before asking the keyboard to connect to
 * it.
 */
@file:JvmName("MainActivityKt")

package com.rallavia.gururetropad

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.emptyList

/**
 * Fills the screen with a dark three-stop diagonal gradient. It hands every input callback and its
 * own constraints scope to gamepadContent, so that function receives the box's measured size.
 */
@Composable
private fun GamepadScreen(
    status:String,
    pressed: Set<String>,
    analogMode: Boolean,
    down: (String) -> Unit,
    up: (String) -> Unit,
    moveStick: (isLeft: Boolean, dx: Float, dy: Float, doneEvent: Boolean) -> Unit,
    exit: () -> Unit
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(Color(0xFF0B0D14), Color(0xFF201832), Color(0xFF0A1720))))
    ) {
        gamepadContent(analogMode, pressed, down, up, moveStick, exit, status = status, scope = this)
    }
}

@Composable
private fun RetroPadContent(
    keyboard: HidKeyboard,
    running: MutableState<Boolean>,
    devices: MutableState<List<BluetoothDevice>>,
    selected: MutableState<BluetoothDevice?>,
    lastStatus: MutableState<String>,
    deviceText: MutableState<String>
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
        // Created once with no keys; the OK button passes an empty string to setHidStatus for
        // deviceText.
        val clear = remember {{ setHidStatus(deviceText, "") }}
        TextButton(onClick = clear, modifier = Modifier.align(Alignment.End)) { Text("OK") }
    }
}

// Starts the HID service, or stops it and clears the paired device list
private fun hidToggle(keyboard: HidKeyboard, running: MutableState<Boolean>, devices: MutableState<List<BluetoothDevice>>) {
    // Each branch updates the running flag right after the keyboard call, so the button label and
    // empty-list message flip on the next recomposition; stopping also empties the device list so
    // stale devices are not shown.
    if (!isHidRunning(running)) { keyboard.start(); setHidRunning(running, true) }
    else { keyboard.stop(); setHidRunning(running, false); setPairedDevices(devices, emptyList()) }
}

/**
 * The selection is stored before the connect call, so the selected-device label updates whatever
 * connect then does.
 */
private fun connectDevice(device: BluetoothDevice, keyboard: HidKeyboard, selected: MutableState<BluetoothDevice?>) {
    setSelectedDevice(selected, device)
    keyboard.connect(device)
}



/**
 * Violet is private and used for one heading here; Mint is internal so other files in the module
 * share it.
 */
private val Violet = Color(0xFFB388FF)
internal val Mint = Color(0xFF75F0C0)
