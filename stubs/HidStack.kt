/*
 * Stand-in for the phone's Bluetooth HID device stack and for the computers at the other end, which
 * Robolectric lacks (its getProfileProxy never answers for HID_DEVICE). Robolectric loads these two
 * shadows through robolectric.properties: the adapter serves a HID_DEVICE proxy, and the proxy takes
 * the app's registration, connects to a host that answers, keeps each host's connection state and
 * keeps the reports that reach a host so that they can be read back.
 */
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothHidDeviceAppQosSettings
import android.bluetooth.BluetoothHidDeviceAppSdpSettings
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(BluetoothAdapter::class)
class ShadowHidAdapter : ShadowBluetoothAdapter() {
    @Implementation
    override fun getProfileProxy(context: Context, listener: BluetoothProfile.ServiceListener, profile: Int): Boolean {
        if (profile != BluetoothProfile.HID_DEVICE) return super.getProfileProxy(context, listener, profile)
        val proxy = ReflectionHelpers.callConstructor(
            BluetoothHidDevice::class.java,
            ClassParameter.from(Context::class.java, context),
            ClassParameter.from(BluetoothAdapter::class.java, BluetoothAdapter.getDefaultAdapter()),
        )
        listener.onServiceConnected(profile, proxy)
        return true
    }
}

/** A report as it reached the host. */
data class Report(val host: String, val id: Int, val data: List<Byte>)

@Implements(BluetoothHidDevice::class)
class ShadowHidDevice {
    private var app: BluetoothHidDevice.Callback? = null
    private var executor: Executor? = null

    @Implementation
    fun registerApp(
        sdp: BluetoothHidDeviceAppSdpSettings,
        inQos: BluetoothHidDeviceAppQosSettings?,
        outQos: BluetoothHidDeviceAppQosSettings?,
        executor: Executor,
        callback: BluetoothHidDevice.Callback,
    ): Boolean {
        if (app != null) return false
        app = callback
        this.executor = executor
        executor.execute { callback.onAppStatusChanged(null, true) }
        return true
    }

    @Implementation
    fun unregisterApp(): Boolean {
        val callback = app ?: return false
        states.filterValues { it != BluetoothProfile.STATE_DISCONNECTED }.keys.forEach {
            change(it, BluetoothProfile.STATE_DISCONNECTED)
        }
        executor?.execute { callback.onAppStatusChanged(null, false) }
        app = null
        return true
    }

    /** A host that answers accepts at once; one in [silent] leaves the connection pending. */
    @Implementation
    fun connect(device: BluetoothDevice): Boolean {
        if (app == null) return false
        change(device, BluetoothProfile.STATE_CONNECTING)
        if (device.address !in silent) change(device, BluetoothProfile.STATE_CONNECTED)
        return true
    }

    @Implementation
    fun getConnectionState(device: BluetoothDevice): Int = states[device] ?: BluetoothProfile.STATE_DISCONNECTED

    @Implementation
    fun sendReport(device: BluetoothDevice, id: Int, data: ByteArray): Boolean {
        if (getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) return false
        reports += Report(device.address, id, data.toList())
        return true
    }

    private fun change(device: BluetoothDevice, state: Int) {
        states[device] = state
        val callback = app ?: return
        executor?.execute { callback.onConnectionStateChanged(device, state) }
    }

    companion object {
        /** Each host's connection state. */
        val states = HashMap<BluetoothDevice, Int>()

        /** The reports that reached a connected host, in order. */
        val reports = ArrayList<Report>()

        /** Addresses of hosts that do not answer a connection. */
        val silent = HashSet<String>()

        /** Forgets every host and report: a new phone and new computers. */
        fun reset() {
            states.clear()
            reports.clear()
            silent.clear()
        }
    }
}
