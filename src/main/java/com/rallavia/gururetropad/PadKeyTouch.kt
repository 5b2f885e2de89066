/*
 * Turns one pointer gesture into a press and release pair for a single pad label.
 */
package com.rallavia.gururetropad

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Calls [down] with [label] on the first touch, then [up] with [label] once no pointer is pressed
 * any more or the gesture is cancelled.
 */
internal suspend fun AwaitPointerEventScope.padKeyTouch(
    label: String,
    down: (String) -> Unit,
    up: (String) -> Unit,
) {
    // Starts even if another handler already consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    down(label)
    try {
        do {
            val event = awaitPointerEvent()
        } while (event.changes.any { it.pressed })
    } finally {
        // Sits in finally so an exception or coroutine cancellation while waiting still reports
        // the release.
        up(label)
    }
}
