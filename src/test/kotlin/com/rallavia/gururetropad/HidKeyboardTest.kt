package com.rallavia.gururetropad

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import stubs.ShadowHidDevice

/** The reports and status texts that HidKeyboard gives, with the stand-in Bluetooth stack. */
@RunWith(RobolectricTestRunner::class)
class HidKeyboardTest {
    @get:Rule val phone = Phone()
    private val statuses = mutableListOf<String>()

    private fun keyboard() = HidKeyboard(ApplicationProvider.getApplicationContext()).apply { observe { statuses += it } }

    private fun connected() = keyboard().apply {
        start()
        connect(phone.host)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun sent() = ShadowHidDevice.reports.last().let { it.id to it.data.map(Byte::toInt) }

    @Test
    fun keyboardReportHoldsTheCodeOfEachPressedKey() {
        val keyboard = connected()
        keyboard.keyDown("A")
        keyboard.keyDown("Start")
        assertEquals(1 to listOf(0, 0, 0x1B, 0x28, 0, 0, 0, 0), sent())
        keyboard.keyUp("A")
        assertEquals(1 to listOf(0, 0, 0x28, 0, 0, 0, 0, 0), sent())
    }

    @Test
    fun gamepadReportHasButtonBitsAndScaledSticksThatReleaseToCentre() {
        val keyboard = connected()
        keyboard.stick(true, 1f, 1f, true)
        assertTrue(ShadowHidDevice.reports.isEmpty())
        keyboard.setGamepadMode(true)
        keyboard.keyDown("B")
        keyboard.keyDown("\u2192")
        assertEquals(2 to listOf(0x02, 0x20, 0, 0, 0, 0), sent())
        keyboard.stick(true, 0.5f, -2f, true)
        keyboard.stick(false, -1f, 0.25f, true)
        assertEquals(2 to listOf(0x02, 0x20, 64, -127, -127, 32), sent())
        keyboard.stick(true, 0.5f, -2f, false)
        assertEquals(2 to listOf(0x02, 0x20, 0, 0, -127, 32), sent())
    }

    @Test
    fun statusTellsWhenBluetoothIsOffOrMissing() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        keyboard()
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        keyboard()
        assertEquals(
            listOf("Bluetooth disattivato: attivalo per usare HID", "HID non supportato: questo telefono non ha il Bluetooth"),
            statuses,
        )
    }
}
