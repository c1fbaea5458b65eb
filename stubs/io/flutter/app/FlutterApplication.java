// Stand-in for the Flutter embedding (not served by any registry): the Application base class.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
