package com.rallavia.gururetropad

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.ShadowHidDevice

/** The phone before MainActivity starts: Bluetooth on, BLUETOOTH_CONNECT granted, one paired host. */
class Phone : ExternalResource() {
    lateinit var host: BluetoothDevice

    override fun before() {
        ShadowHidDevice.reset()
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        host = adapter.getRemoteDevice("A4:83:E7:12:34:56")
        shadowOf(host).setName("MacBook")
        shadowOf(adapter).setBondedDevices(setOf(host))
    }
}
