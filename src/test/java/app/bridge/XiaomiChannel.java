package app.bridge;

import android.content.Context;

import com.meituan.android.walle.WalleChannelReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The APK as the xiaomi store ships it: its channel reads "xiaomi". */
@Implements(WalleChannelReader.class)
public class XiaomiChannel {
    @Implementation
    public static String getChannel(Context context) {
        return "xiaomi";
    }
}
