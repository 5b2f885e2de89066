/*
 * Draws one gamepad key that reports press and release by its label, and provides setters that
 * write new values into Compose state holders. PadKey only reads the shared pressed set to choose
 * its fill, shadow and text colour, so the caller must add and remove labels in its down and up
 * callbacks for a key to look held. The setters only assign the value, and readers of that state
 * recompose.
 */
package com.rallavia.gururetropad

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Pad key button for the gamepad layout and setters for the screen's state holders.

private val Ink = Color(0xFF101019)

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

/**
 * Writes through floatValue, the unboxed Float accessor of MutableFloatState.
 */
fun setStickXState(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

fun setStickYState(state: MutableFloatState, value: Float) {
    state.floatValue = value
}
