/*
 * Drives an on-screen analogue stick from drag gestures. A drag start or move maps the finger
 * position to X and Y axes clamped to [-1, 1] and writes them into the shared states. A drag end
 * or cancel zeroes both axes and clears the pressed flag. Each change is reported through onMove
 * together with which stick it is.
 */
package com.rallavia.gururetropad

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.min

/**
 * [PointerInputEventHandler] for [androidx.compose.foundation.gestures.detectDragGestures].
 */
internal class TouchStickPointerHandler(
    private val onMove: (stickLeft: Boolean, axisX: Float, axisY: Float, pressed: Boolean) -> Unit,
    private val left: Boolean,
    private val isPressed: MutableState<Boolean>,
    private val axisX: MutableFloatState,
    private val axisY: MutableFloatState,
) : PointerInputEventHandler {

    /**
     * Reads the states at call time, so they must be written before it is called.
     */
    private fun emit() {
        onMove(left, axisX.floatValue, axisY.floatValue, isPressed.value)
    }

    override suspend fun PointerInputScope.invoke() {
        // detectDragGestures starts only after the pointer passes touch slop. Each move is
        // consumed so other detectors see it as handled.
        detectDragGestures(
            onDragStart = {
                isPressed.value = true
                updateStickFromPosition(this, it)
                emit()
            },
            onDragEnd = {
                axisX.floatValue = 0f
                axisY.floatValue = 0f
                isPressed.value = false
                emit()
            },
            onDragCancel = {
                axisX.floatValue = 0f
                axisY.floatValue = 0f
                isPressed.value = false
                emit()
            },
        ) { change, _ ->
            change.consume()
            // Uses the absolute position, not the drag delta, so the stick follows the finger
            // directly.
            updateStickFromPosition(this, change.position)
        }
    }

    /** Maps the touch position to axes in [-1, 1] around the pad centre and reports them. */
    private fun updateStickFromPosition(scope: PointerInputScope, pos: Offset) {
        // Full deflection comes at 30% of the shorter side, so a 200x100 pad gives a radius of 30.
        val radius = min(scope.size.width, scope.size.height) * 0.3f
        val cx = scope.size.width / 2f
        val cy = scope.size.height / 2f
        // With centre (100, 50) and radius 30, a touch at x=145 gives 45/30 = 1.5, clamped to 1,
        // and x=115 gives 0.5. Y grows downward, so a positive axisY means below centre.
        axisX.floatValue = ((pos.x - cx) / radius).coerceIn(-1f, 1f)
        axisY.floatValue = ((pos.y - cy) / radius).coerceIn(-1f, 1f)
        emit()
    }
}
