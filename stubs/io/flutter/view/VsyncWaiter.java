// Stand-in for the Flutter embedding's io.flutter.view.VsyncWaiter: the frame period it derives
// from the display's refresh rate, and the FlutterJNI it reports the rate to.
package io.flutter.view;

import io.flutter.embedding.engine.FlutterJNI;

public class VsyncWaiter {
    public long refreshPeriodNanos = -1;
    public final FlutterJNI flutterJNI;

    public VsyncWaiter(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
    }
}
