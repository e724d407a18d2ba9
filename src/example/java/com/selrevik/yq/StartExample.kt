/*
 * Boots MainActivity under Robolectric with a faked adapter, permissions and bonded devices, then
 * walks the handler through listing bonded devices, one discovery, a print and an unknown method.
 * The messenger from the activity's engine is the only way in. The local call helper clears the
 * shared replied flag, invokes the method, then idles the main looper so that replies posted there
 * arrive before the next step.
 */
package com.selrevik.yq

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/**
 * The start, under Robolectric as the Android host: starts [MainActivity], plays Dart on its two
 * channels and the user and the radio around them, and prints every reply and event as it
 * arrives. The text to print comes from `-Dtext=...`. Not a test: the test command skips it.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The tests expect getBondedDevices to list nothing without BLUETOOTH_CONNECT and
        // startDiscovery to answer false without BLUETOOTH_SCAN.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("Printer")
        // The second bonded device has no name, so it is listed under its address.
        shadowOf(adapter).setBondedDevices(setOf(printer, adapter.getRemoteDevice("00:11:22:33:44:66")))

        val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .flutterEngine!!.dartExecutor.binaryMessenger
        val looper = shadowOf(Looper.getMainLooper())
        var replied = false
        fun call(method: String, arguments: Any? = null) {
            replied = false
            messenger.invokeMethod(ClassicBluetoothHandler.CHANNEL_NAME, method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) { println("$method -> $result"); replied = true }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    println("$method -> error $errorCode: $errorMessage"); replied = true
                }
                override fun notImplemented() { println("$method -> not implemented"); replied = true }
            })
            looper.idle()
        }

        messenger.listen(ClassicBluetoothHandler.SCAN_CHANNEL_NAME, null) { println("scan event: $it") }
        call("getBondedDevices")
        call("startDiscovery")
        val found = adapter.getRemoteDevice("00:11:22:33:44:77")
        shadowOf(found).setName("Nearby")
        // These broadcasts imitate the radio finding one device and then ending discovery; the
        // idle below delivers them to the handler's receiver.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        looper.idle()
        call("cancelDiscovery")

        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(ClassicBluetoothHandler.SPP_UUID)).outputStreamSink
        val received = ByteArrayOutputStream()
        call("print", mapOf("address" to printer.address, "data" to System.getProperty("text", "Hello").toByteArray()))
        // Loops until this call has replied and the sink is empty, because the handler may still
        // be writing after idle returns; it sleeps 20 ms whenever no byte is waiting.
        while (!replied || sink.available() > 0) {
            if (sink.available() > 0) received.write(sink.read()) else Thread.sleep(20)
            looper.idle()
        }
        println("printer received ${received.size()} bytes: ${received.toString(Charsets.UTF_8)}")
        // The tests expect this unknown method to be answered as not implemented.
        call("scanBle")
    }
}
