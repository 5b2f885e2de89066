/*
 * Lays out a landscape touch gamepad as one composable in three weighted columns: shoulder keys, a
 * D-pad and an optional left stick on the left, title, connection status, Select/Start and a menu
 * button in the middle, and the mirror set on the right. Every key receives the same pressed set
 * and down/up callbacks, so press state lives with the caller. Sticks report through onStick, and
 * the menu button calls onMenu. All sizes derive from the height of the enclosing constraints.
 */
package com.rallavia.gururetropad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Panel = Color(0xFF1B1B29)
private val Violet = Color(0xFFB388FF)
/**
 * Mint is internal so other files in the module can use it; the other colours are private to this
 * file.
 */
internal val Mint = Color(0xFF75F0C0)
private val Blue = Color(0xFF69C9FF)
private val Coral = Color(0xFFFF7F9D)

// ─── UI landscape ─────────────────────────────────────────────────────────────
@Composable
private fun BoxWithConstraintsScope.MainActivityContent(
    phone: Boolean,
    pressed: Set<String>,
    down: (String) -> Unit,
    up: (String) -> Unit,
    onStick: (left: Boolean, x: Float, y: Float, reset: Boolean) -> Unit,
    onMenu: () -> Unit,
    status: String
) {
    // maxHeight comes from the BoxWithConstraintsScope receiver, so the layout rescales whenever
    // the incoming height constraint changes.
    val maxH = maxHeight

    // Button size scales with the available height, clamped per layout mode
    val phoneD = (maxH * 0.13f).coerceIn(44.dp, 54.dp)
    // With maxH = 300dp, phoneD is 39dp, clamped up to 44dp, and tabletD is 57dp, which stays
    // inside 56..76dp.
    val tabletD = (maxH * 0.19f).coerceIn(56.dp, 76.dp)
    val d = if (phone) phoneD else tabletD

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

        // LEFT : dorsali, D-PAD e, se phone, stick sinistro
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

            // The stick is 2.25 times d, so 54dp gives 121.5dp. It exists only in phone mode.
            if (phone) TouchStick(true, (d.value * 2.25f).dp, onStick)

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
                PadKey("Select", 66.dp, Panel, pressed, down, up, pill = true)
                PadKey("Start", 66.dp, Violet, pressed, down, up, pill = true)
            }

            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onMenu) {
                Text("≡  Apri menu", color = Violet, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }

        // RIGHT : dorsali, tasti frontali e, se phone, stick destro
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

            if (phone) TouchStick(false, (d.value * 2.25f).dp, onStick)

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
