package com.rallavia.gururetropad

import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ShadowHidDevice

/** The jobs of ../shared/JOBS.md, used through MainActivity by touch. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w700dp-h700dp")
class AppTest {
    @get:Rule(order = 0) val phone = Phone()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private fun menu(item: String) {
        app.onNodeWithText("⋮").performClick()
        app.onNodeWithText(item).performClick()
    }

    private fun connect() {
        menu("Dispositivi e collegamento")
        app.onNodeWithText("Avvia Bluetooth HID").performClick()
        app.onNodeWithText("MacBook").performClick()
    }

    private fun opened() = shadowOf(app.activity.application).nextStartedActivity?.dataString

    @Test
    fun startShowsHomePageWithHidStatus() {
        app.onNodeWithText("GURU RETROPAD").assertExists()
        app.onNodeWithText("Connetti").assertExists()
        app.onNodeWithText("CONTROLLER").assertExists()
        app.onNodeWithText("Stato: HID supportato: avvia Bluetooth HID dal menu ⋮").assertExists()
    }

    @Test
    fun menuHasFourItemsAndClosesOnChoice() {
        app.onNodeWithText("⋮").performClick()
        for (item in listOf("Dispositivi e collegamento", "Stick analogici", "Versione e changelog")) app.onNodeWithText(item).assertExists()
        app.onNodeWithText("Powered by vendor.example").performClick()
        assertEquals("https://vendor.example", opened())
        app.onNodeWithText("Stick analogici").assertDoesNotExist()
    }

    @Test
    fun devicesDialogStartsAndStopsHidAndListsPairedHosts() {
        menu("Dispositivi e collegamento")
        app.onNodeWithText("Avvia HID per caricare i dispositivi associati.").assertExists()
        app.onNodeWithText("Avvia Bluetooth HID").performClick()
        app.onNodeWithText("Stato HID: HID attivo: scegli un dispositivo associato").assertExists()
        app.onNodeWithText("MacBook").assertExists()
        app.onNodeWithText("Interrompi Bluetooth HID").performClick()
        app.onNodeWithText("MacBook").assertDoesNotExist()
        app.onNodeWithText("Stato HID: HID non registrato").assertExists()
        shadowOf(phone.host).setName(null)
        app.onNodeWithText("Avvia Bluetooth HID").performClick()
        app.onNodeWithText("Dispositivo Bluetooth • A4:83:E7:12:34:56").assertExists()
        app.onNodeWithText("OK").performClick()
        app.onNodeWithText("DISPOSITIVI").assertDoesNotExist()
    }

    @Test
    fun tappingAHostConnectsAndStartsGameMode() {
        connect()
        app.onNodeWithText("CONNESSO").assertExists()
        app.onNodeWithText("DISPOSITIVI").assertDoesNotExist()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.requestedOrientation)
        assertNotEquals(0, app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun hostThatDoesNotAnswerEndsNotConnected() {
        ShadowHidDevice.silent += phone.host.address
        connect()
        app.onNodeWithText("Selezionato: MacBook").assertExists()
        app.mainClock.advanceTimeBy(10_000)
        app.onNodeWithText("Stato HID: Non connesso: collega Guru RetroPad dal Bluetooth del Mac").assertExists()
    }

    @Test
    fun gamepadKeySendsKeyDownThenKeyUpToTheHost() {
        connect()
        app.onNodeWithText("A").performTouchInput { down(center) }
        assertEquals(listOf(0, 0, 0x1B, 0, 0, 0, 0, 0), ShadowHidDevice.reports.last().data.map(Byte::toInt))
        app.onNodeWithText("A").performTouchInput { up() }
        assertEquals(listOf(0, 0, 0, 0, 0, 0, 0, 0), ShadowHidDevice.reports.last().data.map(Byte::toInt))
        assertEquals(listOf(phone.host.address), ShadowHidDevice.reports.map { it.host }.distinct())
    }

    @Test
    fun menuButtonAndBackLeaveGameMode() {
        app.onNodeWithText("Connetti").performClick()
        app.onNodeWithText("RICONNESSIONE…").assertExists()
        app.onNodeWithText("≡  Apri menu").performClick()
        app.onNodeWithText("Connetti").assertExists()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.requestedOrientation)
        app.onNodeWithText("Connetti").performClick()
        app.waitForIdle()
        Espresso.pressBack()
        app.onNodeWithText("Connetti").assertExists()
    }

    @Test
    fun dualStickModeShowsSticksAndADragSendsAxes() {
        app.onNodeWithText("Connetti").performClick()
        app.onNodeWithText("L3").assertDoesNotExist()
        app.onNodeWithText("≡  Apri menu").performClick()
        menu("Stick analogici")
        app.onNode(isToggleable()).performClick()
        app.onNodeWithText("Chiudi").performClick()
        connect()
        app.onNodeWithText("R3").assertExists()
        app.onNodeWithText("L3").performTouchInput { down(center); moveBy(Offset(-200f, 0f)); up() }
        val reports = ShadowHidDevice.reports.filter { it.id == 2 }.map { it.data.map(Byte::toInt) }
        assertTrue(reports.any { it[2] < -100 })
        assertEquals(listOf(0, 0, 0, 0, 0, 0), reports.last())
    }

    @Test
    fun aboutDialogShowsVersionAndChangelogFromAssets() {
        menu("Versione e changelog")
        app.onNodeWithText("Versione 0.1.6").assertExists()
        app.onNodeWithText("Novità").assertExists()
        app.onNodeWithText("• Modalità con due stick analogici").assertExists()
        app.onNodeWithText("Chiudi").performClick()
        app.onNodeWithText("Versione 0.1.6").assertDoesNotExist()
    }

    @Test
    fun websiteLinkOpensTheStudioSite() {
        app.onNodeWithText("Sito web").performClick()
        assertEquals("https://studio.example", opened())
    }
}
