/*
 * Bridges Dart to Android classic Bluetooth by listing bonded devices, streaming discovery results
 * and sending raw byte payloads to a device by address. Method calls arrive through onMethodCall.
 * Discovery results flow from a dynamically registered BroadcastReceiver through emitDevice, are
 * deduplicated by foundAddresses, and reach whatever eventSink onListen stored. Each print runs on
 * its own new thread: connect (SPP UUID first, then reflective channels), chunked write, drain
 * pause and close, with the MethodChannel.Result answered by posting back to the main looper.
 * Discovery state (receiver, foundAddresses) is torn down by stopDiscovery, which both
 * cancelDiscovery and the stream's onCancel call.
 */
package com.selrevik.yq

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 蓝牙经典（SPP / RFCOMM）桥接。
 *
 * MethodChannel 与 EventChannel 成对注册（后者承载 [startDiscovery] 的发现流）。
 * [startDiscovery] 在扫描前显式合并已配对设备，并以 `bonded` 标志区分。
 *
 * ### 调用约定
 * - 方法通道 [CHANNEL_NAME]：`getBondedDevices` / `startDiscovery` /
 *   `cancelDiscovery` / `print`。
 * - 事件通道 [SCAN_CHANNEL_NAME]：`startDiscovery` 触发的发现事件。
 * - `print` 参数：`address`（`String`）与 `data`（`Uint8List`）。
 *
 * 每条 `print` 走「连接 → 写入 → sleep 让缓冲排空 → 关闭」链路，
 * 关闭在 sleep 之后。
 */
class ClassicBluetoothHandler(private val context: Context) :
    MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler {

    // `lazy` 默认 SYNCHRONIZED：首次访问在 monitor 保护下初始化，跨线程共享安全。
    private val adapter: BluetoothAdapter? by lazy { resolveAdapter() }

    /**
     * Set in onListen and cleared in onCancel; while it is null, device and finished events are
     * silently dropped because every emit uses a safe call.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Holds the receiver currently registered by startDiscovery; non-null means stopDiscovery has
     * something to unregister.
     */
    private var receiver: BroadcastReceiver? = null

    /** 扫描窗口内已发射过的 MAC 地址，用于去重。 */
    private val foundAddresses = mutableSetOf<String>()

    /** 主线程 Handler：把后台打印线程的结果回传给 Dart。 */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Prefers the BluetoothManager's adapter and falls back to the static default adapter when the
     * cast fails or the manager has none; the result can still be null, which callers treat as
     * Bluetooth being unavailable.
     */
    private fun resolveAdapter(): BluetoothAdapter? {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return manager?.adapter ?: BluetoothAdapter.getDefaultAdapter()
    }

    // ──────────────────────────────────────────────
    // StreamHandler：承载 startDiscovery 的发现事件
    // ──────────────────────────────────────────────

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Only stores the sink; scanning does not start here, so Dart must also invoke
        // startDiscovery on the method channel.
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        // The sink is cleared before stopDiscovery runs, so a broadcast arriving in between is
        // dropped; stopDiscovery then unregisters the receiver and cancels the adapter scan.
        eventSink = null
        stopDiscovery()
    }

    // ──────────────────────────────────────────────
    // MethodCallHandler
    // ──────────────────────────────────────────────

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every branch except print answers result synchronously; print answers later from the
        // main thread.
        when (call.method) {
            "getBondedDevices" -> result.success(getBondedDevices())
            "startDiscovery" -> result.success(startDiscovery())
            "cancelDiscovery" -> {
                stopDiscovery()
                result.success(true)
            }
            "print" -> {
                val address = call.argument<String>("address")
                val data = call.argument<ByteArray>("data")
                // A blank address such as "  " is rejected before any thread starts; data is read
                // as ByteArray because the standard codec carries Uint8List as byte[].
                if (address.isNullOrBlank() || data == null) {
                    result.error("INVALID_ARGS", "address/data required", null)
                    return
                }
                startPrint(address, data, result)
            }
            else -> result.notImplemented()
        }
    }

    // ──────────────────────────────────────────────
    // 已配对设备（BLUETOOTH_CONNECT）
    // ──────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    private fun getBondedDevices(): List<Map<String, Any?>> {
        // On API levels below 31 this check always passes, so only newer devices can reach the
        // empty-list branch.
        if (!hasConnectPermission()) {
            // 无权：不下发任何条目。
            Log.w(TAG, "getBondedDevices: BLUETOOTH_CONNECT not granted")
            return emptyList()
        }
        // deviceToMap drops devices with a null address; a null adapter or null bonded set yields
        // an empty list.
        return adapter?.bondedDevices?.mapNotNull { deviceToMap(it, bonded = true) } ?: emptyList()
    }

    // ──────────────────────────────────────────────
    // 扫描（BLUETOOTH_SCAN）—— 发现流 + 合并已配对
    // ──────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    private fun startDiscovery(): Boolean {
        // Missing adapter, disabled adapter and missing scan permission all return false rather
        // than an error, so Dart sees the same reply for each.
        val a = adapter ?: return false
        if (!a.isEnabled) return false
        if (!hasScanPermission()) {
            Log.w(TAG, "startDiscovery: BLUETOOTH_SCAN not granted")
            return false
        }
        // Tearing down any previous receiver avoids two receivers emitting at once, and clearing
        // foundAddresses lets a new scan report every device again.
        stopDiscovery()
        foundAddresses.clear()

        // 扫描前先把已配对设备合并入发现流。
        if (hasConnectPermission()) {
            // Bonded devices are emitted before the receiver exists and enter foundAddresses here,
            // so the same device later seen via ACTION_FOUND is skipped instead of being sent
            // twice.
            a.bondedDevices.forEach { emitDevice(it, bonded = true) }
        }

        val r = object : BroadcastReceiver() {
            @SuppressLint("MissingPermission")
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent == null) return
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val device = extractDevice(intent) ?: return
                        emitDevice(device, device.bondState == BluetoothDevice.BOND_BONDED)
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        // The finished event carries only the "event" key; the receiver stays
                        // registered until stopDiscovery runs.
                        eventSink?.success(mapOf("event" to "finished"))
                    }
                }
            }
        }
        receiver = r

        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        // From API 33 a receiver export flag is required; exported lets these system broadcasts
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(r, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(r, filter)
        }
        return try {
            // Cancelling first restarts any scan already in progress, and startDiscovery's boolean
            // becomes the reply to Dart.
            a.cancelDiscovery()
            a.startDiscovery()
        } catch (e: SecurityException) {
            Log.e(TAG, "startDiscovery SecurityException", e)
            false
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopDiscovery() {
        // IllegalArgumentException means the receiver is not registered; it is logged and ignored
        // so stopDiscovery can run repeatedly.
        receiver?.let { try { context.unregisterReceiver(it) } catch (e: IllegalArgumentException) { Log.w(TAG, "receiver already unregistered", e) } }
        receiver = null
        // Without scan permission the receiver is still removed, but the adapter-level
        // cancelDiscovery is skipped.
        if (!hasScanPermission()) {
            Log.w(TAG, "skip cancelDiscovery: BLUETOOTH_SCAN not granted")
            return
        }
        try { adapter?.cancelDiscovery() } catch (e: SecurityException) { Log.w(TAG, "cancelDiscovery SecurityException", e) }
    }

    /**
     * API 33 adds a typed overload and older levels use the untyped one; either way a missing
     * extra gives null and the broadcast is ignored.
     */
    private fun extractDevice(intent: Intent): BluetoothDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }

    @SuppressLint("MissingPermission")
    private fun emitDevice(device: BluetoothDevice, bonded: Boolean) {
        val address = device.address ?: return
        // Set.add returns false for an address already seen in this scan window, so a device
        // reported by three ACTION_FOUND broadcasts produces one event.
        if (!foundAddresses.add(address)) return
        val map = deviceToMap(device, bonded) ?: return
        eventSink?.success(map)
    }

    @SuppressLint("MissingPermission")
    private fun deviceToMap(device: BluetoothDevice, bonded: Boolean): Map<String, Any?>? {
        val address = device.address ?: return null
        // A null or blank name falls back to the address, so Dart always receives a non-empty
        // display name.
        val name = device.name?.takeIf { it.isNotBlank() } ?: address
        return mapOf(
            "event" to "device",
            "name" to name,
            "address" to address,
            "bonded" to bonded,
        )
    }

    // ──────────────────────────────────────────────
    // 打印（BLUETOOTH_CONNECT）—— 后台线程
    // ──────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    private fun startPrint(address: String, data: ByteArray, result: MethodChannel.Result) {
        // The permission failure is posted rather than answered inline, so both outcomes of print
        // reply from the main handler.
        if (!hasConnectPermission()) {
            mainHandler.post { replyNoPermission(result) }
            return
        }
        // A new thread per call keeps the blocking connect, writes and sleeps off the thread that
        // onMethodCall runs on.
        Thread { runPrint(address, data, result) }.start()
    }

    @SuppressLint("MissingPermission")
    private fun runPrint(address: String, data: ByteArray, result: MethodChannel.Result) {
        var socket: BluetoothSocket? = null
        try {
            // Thrown into the catch below and reported to Dart as PRINT_FAILED with this message.
            val a = adapter ?: throw IllegalStateException("蓝牙不可用")
            // A malformed address makes getRemoteDevice throw IllegalArgumentException, which also
            // ends in PRINT_FAILED.
            val device = a.getRemoteDevice(address)
            try {
                // Discovery is cancelled before connecting; without scan permission this step is
                // simply skipped.
                if (hasScanPermission()) a.cancelDiscovery()
            } catch (e: SecurityException) {
                Log.w(TAG, "print cancelDiscovery SecurityException", e)
            }
            socket = createSocket(device)
            val out = socket.getOutputStream()
            var offset = 0
            // For 1200 bytes this writes 0–512, 512–1024 and 1024–1200, sleeping 25 ms after only
            // the first two, then pausing 800 ms before close.
            while (offset < data.size) {
                // 小块写入 + 块间 sleep，节流发送。
                val end = minOf(offset + CHUNK_SIZE, data.size)
                out.write(data, offset, end - offset)
                out.flush()
                if (end < data.size) Thread.sleep(CHUNK_DELAY_MS)
                offset = end
            }
            // 末块后留出排空窗口，再关闭 socket。
            Thread.sleep(FLUSH_DELAY_MS)
            Log.i(TAG, "classic print ok: ${data.size} bytes -> $address")
            // The reply is posted to the main looper because this code runs on the print thread.
            mainHandler.post { replySuccess(result) }
        } catch (e: Exception) {
            Log.e(TAG, "classic print failed", e)
            mainHandler.post { replyPrintFailed(result, e) }
        } finally {
            // Closing in finally covers both success and failure; close errors are swallowed so
            // they cannot replace the reply already posted.
            try { socket?.close() } catch (_: Exception) {}
        }
    }

    /**
     * 建连：优先 `SPP_UUID`，
     * 失败再经反射尝试 `createRfcommSocket(channel)` 1..3。
     * 每次 `connect()` 均带超时，卡死的对端不会永久挂住打印线程。
     */
    private fun createSocket(device: BluetoothDevice): BluetoothSocket {
        // Each attempt gets its own 12 s timeout, so one SPP try plus three channels can take
        // about 48 s before PRINT_FAILED.
        try {
            val s = device.createRfcommSocketToServiceRecord(SPP_UUID)
            connectWithTimeout(s, CONNECT_TIMEOUT_MS)
            return s
        } catch (e: Exception) {
            Log.w(TAG, "SPP UUID failed, try rfcomm", e)
        }
        var lastError: Exception? = null
        for (channel in 1..3) {
            try {
                // If the reflective lookup or invoke throws, that exception is recorded like a
                // connect failure and the next channel is tried.
                val m = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                val s = m.invoke(device, channel) as BluetoothSocket
                connectWithTimeout(s, CONNECT_TIMEOUT_MS)
                return s
            } catch (e: Exception) {
                lastError = e
            }
        }
        // Only the last channel's error is wrapped; the SPP failure above is only logged.
        throw IOException(lastError)
    }

    /**
     * 带超时的 `connect()`：阻塞调用放到独立线程，超时则关闭 socket 并抛错。
     * 防止打印线程在不可达或半开的对端上无限期阻塞。
     */
    private fun connectWithTimeout(socket: BluetoothSocket, timeoutMs: Long) {
        // The latch counts down in finally, so it is released whether connect succeeds or throws.
        val latch = CountDownLatch(1)
        var connectError: Exception? = null
        Thread {
            try {
                socket.connect()
            } catch (e: Exception) {
                connectError = e
            } finally {
                latch.countDown()
            }
        }.start()
        // await returns false only when the timeout elapses before the helper thread counts down.
        val finished = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        if (!finished) {
            // BluetoothSocket.close() aborts a connect() blocked on another thread, so the helper
            // thread also ends.
            try { socket.close() } catch (_: Exception) {}
            throw IOException("蓝牙连接超时")
        }
        // A failed socket is closed, and its connect failure is rethrown on the calling thread, so
        // createSocket moves on to the next attempt.
        connectError?.let {
            try { socket.close() } catch (_: Exception) {}
            throw it
        }
    }

    // ──────────────────────────────────────────────
    // 权限判定
    // ──────────────────────────────────────────────

    private fun hasConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * Below API 31, discovery is gated on fine location permission instead of BLUETOOTH_SCAN.
     */
    private fun hasScanPermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }

    private fun replyNoPermission(result: MethodChannel.Result) {
        result.error("NO_PERMISSION", "BLUETOOTH_CONNECT not granted", null)
    }

    private fun replySuccess(result: MethodChannel.Result) { result.success(true) }

    /**
     * An IOException built from a cause in createSocket has the cause's toString as its message;
     * the toString fallback covers exceptions with no message at all.
     */
    private fun replyPrintFailed(result: MethodChannel.Result, e: Exception) {
        result.error("PRINT_FAILED", e.message ?: e.toString(), null)
    }

    companion object {
        const val TAG = "ClassicBluetooth"

        /** 方法通道名。 */
        const val CHANNEL_NAME = "com.selrevik.yq/classic_bluetooth"

        /** 事件通道名，承载 [ClassicBluetoothHandler.startDiscovery] 的发现事件。 */
        const val SCAN_CHANNEL_NAME = "com.selrevik.yq/classic_bluetooth_scan"

        /** SPP 的众所周知 UUID。 */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * Applies to each single connect attempt, not to the whole createSocket sequence.
         */
        const val CONNECT_TIMEOUT_MS = 12_000L
        /** 写入块大小（字节）。 */
        const val CHUNK_SIZE = 512
        /** 块间延时（毫秒）。 */
        const val CHUNK_DELAY_MS = 25L
        /** 最后一块写入后、`close()` 前，留出排空缓冲的停顿（毫秒）。 */
        const val FLUSH_DELAY_MS = 800L

        /**
         * 在给定 FlutterEngine 上注册方法通道与配套的发现事件通道。
         */
        fun registerWith(flutterEngine: FlutterEngine, context: Context) {
            // One handler serves both channels, so the eventSink set through the EventChannel is
            // the one used by startDiscovery calls from the MethodChannel; the application context
            // keeps receivers off any Activity.
            val handler = ClassicBluetoothHandler(context.applicationContext)
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)
                .setMethodCallHandler(handler)
            EventChannel(flutterEngine.dartExecutor.binaryMessenger, SCAN_CHANNEL_NAME)
                .setStreamHandler(handler)
        }
    }
}
