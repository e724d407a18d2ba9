/*
 * Checks each job of ClassicBluetoothHandler end to end. Before each test, MainActivity is built,
 * its messenger is kept and the scan channel is listened to. Methods are then called as Dart calls
 * them, and the replies, scan events and bytes the printer received are checked. Permissions are
 * granted within each test, so every test starts without them. The call helper waits for one reply
 * while idling the main looper and draining the printer sink.
 */
package com.selrevik.yq

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.IOException

/** Each job, reached as Dart reaches it: through the channels that MainActivity registers. */
@RunWith(RobolectricTestRunner::class)
class ClassicBluetoothHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Made from the printer address and SPP_UUID, as a print connects; drainPrinter reads the
     * handler's bytes from this socket's sink, and the failure test sets its connect exception.
     */
    private val socket = device(PRINTER, "Printer").createRfcommSocketToServiceRecord(ClassicBluetoothHandler.SPP_UUID)
    private val received = ByteArrayOutputStream()
    private val events = mutableListOf<Any?>()
    private lateinit var messenger: BinaryMessenger

    @Before
    fun start() {
        shadowOf(adapter).setEnabled(true)
        messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .flutterEngine!!.dartExecutor.binaryMessenger
        messenger.listen(ClassicBluetoothHandler.SCAN_CHANNEL_NAME, null) { events += it }
    }

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * A null name leaves the device unnamed, and the tests expect such a device to be listed under
     * its address.
     */
    private fun device(address: String, name: String? = null): BluetoothDevice =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    private fun entry(address: String, name: String, bonded: Boolean) =
        mapOf("event" to "device", "name" to name, "address" to address, "bonded" to bonded)

    private fun found(device: BluetoothDevice) {
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        looper.idle()
    }

    /**
     * True while a receiver for ACTION_FOUND is registered.
     */
    private fun hasScanReceiver() = shadowOf(app).hasReceiverForIntent(Intent(BluetoothDevice.ACTION_FOUND))

    private fun drainPrinter() {
        val sink = shadowOf(socket).outputStreamSink
        while (sink.available() > 0) received.write(sink.read())
    }

    /** Calls [method] as Dart does; the reply is its value, `[code, message]` for an error, or "notImplemented". */
    private fun call(method: String, arguments: Any? = null): Any? {
        val replies = mutableListOf<Any?>()
        messenger.invokeMethod(ClassicBluetoothHandler.CHANNEL_NAME, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { replies += result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies.add(listOf(errorCode, errorMessage)) }
            override fun notImplemented() { replies += "notImplemented" }
        })
        // Waits up to 10 s, idling and draining on each pass with 10 ms sleeps, then drains once
        // more for bytes written just before the reply; single() throws if no reply, or more than
        // one, came.
        val deadline = System.currentTimeMillis() + 10_000
        while (replies.isEmpty() && System.currentTimeMillis() < deadline) {
            drainPrinter()
            looper.idle()
            if (replies.isEmpty()) Thread.sleep(10)
        }
        drainPrinter()
        return replies.single()
    }

    @Test
    fun getBondedDevicesNeedsConnectPermissionAndNamesUnnamedDevicesByAddress() {
        // A one-space name is blank, so that device is named by its address; comparing as a set
        // ignores the order of bonded devices.
        shadowOf(adapter).setBondedDevices(setOf(device(PRINTER, "Printer"), device(UNNAMED, " ")))
        assertEquals(emptyList<Any>(), call("getBondedDevices"))
        grant(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals(
            setOf(entry(PRINTER, "Printer", true), entry(UNNAMED, UNNAMED, true)),
            (call("getBondedDevices") as List<*>).toSet(),
        )
    }

    @Test
    fun startDiscoverySendsPairedDevicesThenEachFoundDeviceOncePerScanThenFinished() {
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val paired = device(PRINTER, "Printer")
        shadowOf(adapter).setBondedDevices(setOf(paired))
        val nearby = device(NEARBY, "Nearby")
        // Its bond state is BONDED, but it is absent from the bonded list and unnamed, so it is
        // expected as bonded true and named by its address.
        val bondedElsewhere = device(UNNAMED).also { shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED) }

        assertEquals(true, call("startDiscovery"))
        // The repeat of nearby, and paired, which was already sent when the scan began, must add
        // no event: each device is sent once per scan.
        listOf(nearby, nearby, paired, bondedElsewhere).forEach { found(it) }
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        looper.idle()
        val printer = entry(PRINTER, "Printer", true)
        assertEquals(
            listOf(printer, entry(NEARBY, "Nearby", false), entry(UNNAMED, UNNAMED, true), mapOf("event" to "finished")),
            events,
        )

        // The second scan sends paired and nearby again, so the record of sent devices starts
        // empty with each discovery.
        events.clear()
        assertEquals(true, call("startDiscovery"))
        found(nearby)
        assertEquals(listOf(printer, entry(NEARBY, "Nearby", false)), events)
    }

    @Test
    fun startDiscoveryRefusesWithoutScanPermissionOrWithTheAdapterOff() {
        assertEquals(false, call("startDiscovery"))
        grant(Manifest.permission.BLUETOOTH_SCAN)
        // Permission alone is not enough: with the adapter off, discovery is refused and no
        // receiver or event is left behind.
        shadowOf(adapter).setEnabled(false)
        assertEquals(false, call("startDiscovery"))
        assertFalse(hasScanReceiver())
        assertTrue(events.isEmpty())
    }

    @Test
    fun cancelDiscoveryAndCancellingTheStreamRemoveTheReceiver() {
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        call("startDiscovery")
        assertEquals(true, call("cancelDiscovery"))
        assertFalse(hasScanReceiver())
        assertFalse(adapter.isDiscovering)
        found(device(NEARBY))
        assertTrue(events.isEmpty())

        call("startDiscovery")
        // Cancelling the stream must also stop discovery and drop the receiver; afterwards
        // startDiscovery sends not even the paired device, since no listener remains.
        messenger.cancel(ClassicBluetoothHandler.SCAN_CHANNEL_NAME, null)
        assertFalse(hasScanReceiver())
        assertFalse(adapter.isDiscovering)
        shadowOf(adapter).setBondedDevices(setOf(device(PRINTER, "Printer")))
        call("startDiscovery")
        assertTrue(events.isEmpty())
    }

    @Test
    fun printWritesEveryChunkToThePrinterAndAnswersTrue() {
        grant(Manifest.permission.BLUETOOTH_CONNECT)
        // Two full chunks plus 100 bytes, so the last write is partial; the values count up and
        // wrap, so a lost or reordered chunk shows.
        val data = ByteArray(ClassicBluetoothHandler.CHUNK_SIZE * 2 + 100) { it.toByte() }
        assertEquals(true, call("print", mapOf("address" to PRINTER, "data" to data)))
        assertArrayEquals(data, received.toByteArray())
    }

    @Test
    fun printAnswersErrorsForBadArgumentsMissingPermissionAndAFailedConnection() {
        val data = "text".toByteArray()
        // Arguments are checked before permission: a blank address or absent data gives
        // INVALID_ARGS even without BLUETOOTH_CONNECT.
        assertEquals("INVALID_ARGS", (call("print", mapOf("address" to " ", "data" to data)) as List<*>)[0])
        assertEquals("INVALID_ARGS", (call("print", mapOf("address" to PRINTER)) as List<*>)[0])
        assertEquals("NO_PERMISSION", (call("print", mapOf("address" to PRINTER, "data" to data)) as List<*>)[0])

        grant(Manifest.permission.BLUETOOTH_CONNECT)
        // With the connect made to fail, the socket closed and the adapter off, the handler must
        // answer PRINT_FAILED with a message and send no byte.
        shadowOf(socket).setConnectException(IOException("printer off"))
        socket.close()
        shadowOf(adapter).setEnabled(false)
        val failed = call("print", mapOf("address" to PRINTER, "data" to data)) as List<*>
        assertEquals("PRINT_FAILED", failed[0])
        assertNotNull(failed[1])
        assertEquals(0, received.size())
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // An unknown method is answered with notImplemented, not an error.
        assertEquals("notImplemented", call("scanBle"))
    }

    private companion object {
        const val PRINTER = "00:11:22:33:44:55"
        const val UNNAMED = "00:11:22:33:44:66"
        const val NEARBY = "00:11:22:33:44:77"
    }
}
