package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for Flutter's FlutterFragmentActivity (no registry here serves Flutter's embedding): as in Flutter,
 * onCreate makes the engine and hands it to configureFlutterEngine. It runs no Dart code and draws nothing.
 */
public class FlutterFragmentActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This always makes a new engine; Flutter's activity may instead take a cached or
        // host-provided engine.
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine made in onCreate, through which the Dart side reaches the channels. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
