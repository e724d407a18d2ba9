// Stand-in for the Flutter engine, a host that no reachable registry serves: it only holds the
// DartExecutor whose messenger the channels register on.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Takes no Context, unlike Flutter's engine.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
