// Stand-in for the Flutter engine's DartExecutor: it hands out the engine's one messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Needs no FlutterJNI or AssetManager, unlike Flutter's.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
