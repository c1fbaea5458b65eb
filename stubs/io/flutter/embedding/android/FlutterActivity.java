// Stand-in for the Flutter embedding (not served by any registry): the host activity. It creates its
// FlutterEngine in onCreate, lets the subclass add plugins in configureFlutterEngine, attaches them to
// itself, forwards activity results and new intents to them, and destroys the engine in onDestroy.
package io.flutter.embedding.android;

import android.content.Intent;
import android.os.Bundle;
import androidx.activity.ComponentActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends ComponentActivity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.attachToActivity(this, getLifecycle());
    }

    /** Null before onCreate and after onDestroy. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** Called once in onCreate, before the plugins are attached to this activity. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (flutterEngine != null) {
            flutterEngine.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (flutterEngine != null) {
            flutterEngine.onNewIntent(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (flutterEngine != null) {
            flutterEngine.destroy();
            flutterEngine = null;
        }
    }
}
