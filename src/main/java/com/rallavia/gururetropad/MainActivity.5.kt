/*
 * Builds two composable controller clusters, a directional pad and a diamond of four face buttons,
 * from PadKey calls. Both clusters take one key size, the set of pressed labels and the down/up
 * callbacks, and pass them unchanged to every key, so press state is held by the caller.
 */
package com.rallavia.gururetropad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Shared palette: Panel fills all four arrow keys, while the other colors each mark one face
 * button.
 */
private val Panel = Color(0xFF1B1B29)
private val Violet = Color(0xFFB388FF)
private val Mint = Color(0xFF75F0C0)
private val Blue = Color(0xFF69C9FF)
private val Coral = Color(0xFFFF7F9D)

// Directional pad: up, then left / center hub / right, then down.
@Composable
private fun Dpad(size: Dp, pressed: Set<String>, down: (String) -> Unit, up: (String) -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        PadKey("\u2191", size, Panel, pressed, down, up, false)
        Row(verticalAlignment = Alignment.CenterVertically) {
            PadKey("\u2190", size, Panel, pressed, down, up, false)
            // The hub is a plain circle sized at 0.68 of a key, e.g. 34dp for a 50dp key, and is
            // not a PadKey.
            Box(Modifier.size(size * 0.68f).background(Color(0xFF101019), CircleShape))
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
