// Stand-in for the Flutter embedding's io.flutter.embedding.engine.loader.FlutterLoader (only its
// type is used).
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
}
