// Stand-in for the Flutter embedding (not served by any registry): the listener types plugins register on the activity binding.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {

    interface ActivityResultListener {
        /** Returns true when the listener handled the result. */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface NewIntentListener {
        /** Returns true when the listener handled the intent. */
        boolean onNewIntent(Intent intent);
    }
}
