package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** Stand-in for the registrant that the Flutter tool generates: with no plugins known, it registers none. */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
