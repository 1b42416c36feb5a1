package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

/** Stand-in for Flutter's engine: it holds only the Dart executor's messenger that the channels use. */
public class FlutterEngine {
    /**
     * Flutter's engine requires a Context; this one takes none.
     */
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /** Stand-in for Flutter's DartExecutor: the Dart side's end of the messenger. */
    public static class DartExecutor {
        private final BinaryMessenger binaryMessenger = new BinaryMessenger();

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }
    }
}
