/*
 * Draws a round Compose analog stick and turns one finger's drag into a knob position clamped to
 * the unit circle. Each gesture follows the first pointer down and measures its offset from the
 * centre in units of 30% of the smaller side. It stores the result in state that the Canvas reads
 * to place the knob, and reports it through onMove with the pressed flag true. When that pointer
 * lifts or disappears, the state resets to the centre and onMove gets one last zero report with
 * pressed false.
 */
package com.rallavia.gururetropad

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.sqrt

private val Violet = Color(0xFFB388FF)
val Mint = Color(0xFF75F0C0)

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
