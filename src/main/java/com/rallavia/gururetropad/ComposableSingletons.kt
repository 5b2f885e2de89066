/*
 * Holds fixed pieces of UI text as composable lambdas. Each is created once, on first access of
 * the object, so callers can pass the same instance on every recomposition instead of building a
 * new lambda. None take parameters or read state, so each always draws the same text. Values typed
 * with a RowScope receiver fit row-based content slots; the others fit slots without a receiver.
 */
package com.rallavia.gururetropad

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Shared composable content lambdas used by MainActivity's buttons, menus and dialogs.
internal object ComposableSingletons_MainActivityKt {
    internal val `lambda$1356581079`: @Composable RowScope.() -> Unit =
        { Text("APRI JOYPAD") }

    /**
     * trimIndent drops the blank first and last lines and the shared indentation, so only the
     * single symbol is drawn, in large white type.
     */
    internal val `lambda$157229219`: @Composable () -> Unit = {
        Text(
            text = """
                ⋮
                """.trimIndent(),
            color = Color.White, fontSize = 28.sp
        )
    }

    internal val devicesItemText: @Composable () -> Unit =
        { Text("Dispositivi e collegamento") }

    internal val controlsItemText: @Composable () -> Unit =
        { Text("Stick analogici") }

    internal val aboutItemText: @Composable () -> Unit =
        { Text("Versione e changelog") }

    internal val vendorItemText: @Composable () -> Unit = { Text("Powered by vendor.example") }

    internal val `lambda$_1693949362`: @Composable RowScope.() -> Unit = { Text(text="Powered by vendor.example", color=Mint) }

    /**
     * This label is repeated in two more separate instances below, so editing one leaves the
     * others unchanged.
     */
    internal val `lambda$_1961700812`: @Composable RowScope.() -> Unit =
        { Text("CHIUDI") }

    internal val `lambda$_622937389`: @Composable RowScope.() -> Unit = { Text(text="Powered by vendor.example", color=Mint) }

    internal val `lambda$_650757174`: @Composable RowScope.() -> Unit =
        { Text("CHIUDI") }

    internal val `lambda$715826034`: @Composable RowScope.() -> Unit =
        { Text("CHIUDI") }

    /**
     * Gray, 10 sp text with 2 sp letter spacing, for a small spaced-out label.
     */
    internal val `lambda$_1755767857`: @Composable RowScope.() -> Unit = { Text(text="NASCONDI", color=Color.Gray, fontSize=10.sp, letterSpacing=2.sp) }
}
