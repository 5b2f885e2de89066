/*
 * Renders the app's main Compose UI from state held by the caller, switching between a full-screen
 * gamepad and a scrolling home page according to the connected flag. A second string state,
 * screenName, picks which modal dialog (devices, about or controls) is laid over either page, and
 * an empty value shows none. The overflow menu writes that string and each dialog clears it, so
 * opening and closing screens only means assigning one shared value. Stick input from the gamepad
 * goes straight to the HidKeyboard, and device actions get both the keyboard and the devices set.
 */
package com.rallavia.gururetropad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.json.JSONObject

/**
 * Colors shared by the screens here; only Mint is internal and so visible elsewhere in the module,
 * the rest are private to this file.
 */
private val Ink = Color(0xFF101019)
private val Panel = Color(0xFF1B1B29)
private val Violet = Color(0xFFB388FF)
internal val Mint = Color(0xFF75F0C0)

/**
 * Owns no state of its own: every flag comes in as a MutableState, so writes made here recompose
 * whichever caller holds it. deviceList, deviceSelection and deviceBusy are star-projected, so
 * this function never reads them and only passes them on to devicesContent.
 */
@Composable
private fun RetroPadAppContent(
    keyboard: HidKeyboard,
    connected: MutableState<Boolean>,
    status: MutableState<String>,
    devices: MutableState<Set<String>>,
    switchState: MutableState<Boolean>,
    uriHandler: UriHandler,
    menuOpen: MutableState<Boolean>,
    screenName: MutableState<String>,
    deviceList: MutableState<*>,
    deviceSelection: MutableState<*>,
    deviceBusy: MutableState<*>,
    info: JSONObject?,
    about: JSONObject?
) {
    // The dialogs below sit outside this if/else, so an open screenName shows its dialog over the
    // gamepad as well as over the home page.
    if (connected.value) {
        // The stick lambda forwards left-or-right, both axes and the active flag to keyboard.stick
        // unchanged. The last lambda clears connected, which brings the home page back on the next
        // recomposition.
        GamepadScreen(
            status.value,
            devices.value,
            switchState.value,
            { selectDevice(keyboard, devices, it) },
            { connectDevice(keyboard, devices, it) },
            { left, x, y, active -> keyboard.stick(left, x, y, active) },
            { connected.value = false }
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
                // Only sets the connected flag, which swaps in the gamepad screen; this click
                // makes no keyboard call.
                Button(onClick = { connected.value = true }) {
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
                devicesContent(keyboard, status, deviceList, deviceSelection, deviceBusy, screenName)
            }
        }
    }

    if (screenName.value == "about") {
        Dialog(onDismissRequest = { screenName.value = "" }) {
            Surface(shape = RoundedCornerShape(24.dp), color = Panel) {
                Column(modifier = Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("GURU RETROPAD", color = Mint, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // A missing "version" key shows the built-in default version string instead.
                    Text("Versione ${info?.optString("version", "0.1.6")}", color = Color.White)
                    // A missing "title" key falls back to the default heading string.
                    Text(about?.optString("title", "Novità").toString(), color = Violet, fontWeight = FontWeight.Bold)
                    // Nothing is drawn when "entries" is absent or not an array. Each element is
                    // read with optString, so a non-string entry is shown as its string form.
                    about?.optJSONArray("entries")?.let { entries -> for (i in 0 until entries.length()) { Text("• ${entries.optString(i)}", color = Color.LightGray) } }
                    TextButton(onClick = { uriHandler.openUri("https://studio.example") }) { Text("Sito web") }
                    TextButton(onClick = { screenName.value = "" }, modifier = Modifier.Companion.align(Alignment.Companion.End)) { Text("Chiudi") }
                }
            }
        }
    }

    // switchState is read here for display only; the gamepad screen receives its value as a plain
    // Boolean.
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
                        // Any toggle only ever switches the dual-stick mode off.
                        Switch(checked = switchState.value, onCheckedChange = { switchState.value = false })
                    }
                    // Gives the keyboard-command fallback as the reason to turn the switch off,
                    // which matches the one-way toggle above it.
                    Text("Se il Mac o il gioco non li rileva, disattiva l’opzione per tornare ai comandi tastiera.", color = Color.LightGray, fontSize = 12.sp)
                    TextButton(onClick = { screenName.value = "" }, modifier = Modifier.Companion.align(Alignment.Companion.End)) { Text("Chiudi") }
                }
            }
        }
    }

}
