/*
 * Keeps static state for named tokens: an initialized flag, the configs registered by name, and a
 * set of token observers. init runs once under the class lock: it sets up the shared context and
 * device info, registers handler objects with PglRegistry under numeric keys, and starts post-init
 * work before setting initialized. registerToken initializes on first use, serializes a
 * TokenConfig into a JSON array, and records the config only when the call to pgla.a returns true.
 * getToken and prefetchToken give nothing for names not recorded this way, and notifyTokenLoaded
 * passes a loaded token to every observer collected by prefetchToken.
 */
package belsazo.Pgl;

import android.content.Context;
import android.text.TextUtils;

import com.volcengine.mobsecBiz.matrix.pgla;
import com.volcengine.mobsecBiz.metasec.listener.PglITokenObserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;

import tokenlistener.TokenListener;
import tokenlistener.TokenListenerRegistry;

public final class PglTokenManager {

    /**
     * Set true at the end of init; getToken returns null until then.
     */
    public static volatile boolean initialized = false;

    /**
     * Keyed by the config's name, or by its fallbackName when name is empty, and filled only after
     * a successful registration.
     */
    public static final ConcurrentHashMap<String, TokenConfig> registeredTokens = new ConcurrentHashMap<>();

    /**
     * A copy-on-write set, so notifyTokenLoaded can iterate while prefetchToken adds observers,
     * and duplicates are ignored.
     */
    public static CopyOnWriteArraySet<PglITokenObserver> observers = new CopyOnWriteArraySet<>();

    // 获取token
    public static synchronized TokenResult getToken(String tokenName) {
        if (tokenName == null) {
            throw new NullPointerException((String) pgla.a(16777217, 0, 0L, "", new byte[]{}));
        }
        if (!initialized) {
            return null;
        }
        int i = PglRegistry.version;
        // A null result makes getToken return null before the registered config is consulted.
        Object timestamp = pgla.a(67108866, 0, 0L, tokenName, null);
        if (timestamp == null) {
            return null;
        }
        TokenConfig config = registeredTokens.get(tokenName);
        if (config == null) {
            return null;
        }
        // Combines the registered config, the current session and the returned value cast to Long;
        // a non-Long value throws ClassCastException.
        return new TokenResult(config, BelsaZoContext.getInstance().getSession(), (Long) timestamp);
    }

    /**
     * 初始化SDK
     */
    public static synchronized void init(Context context) {
        // Repeated calls do nothing; because the method is synchronized, concurrent callers wait
        // and then see initialized as true.
        if (!initialized) {
            Context appContext = context.getApplicationContext();
            BelsaZoContext.getInstance().init(appContext);
            DeviceInfoInit.init(appContext);
            pgla.a(16777217, 0, 0L, "", new byte[]{});
            // Each handler is stored in PglRegistry under its numeric key, between the context
            // setup above and the post-init tasks below.
            PglRegistry.register(16777218, new Op01000002());
            PglRegistry.register(16777217, new Op01000001());
            pgla.a(16777217, 0, 0L, "", new byte[]{});
            PglRegistry.register(16777219, new Op01000003());
            PglRegistry.register(16777221, new Op01000005());
            PglRegistry.register(16777222, new Op01000006());
            PglRegistry.register(16777223, new Op01000007());
            PglRegistry.register(16777224, new Op01000008());
            PglRegistry.register(16777225, new Op01000009());
            PglRegistry.register(16777226, new Op0100000A());
            PglRegistry.register(16777228, new Op0100000C());
            PglRegistry.register(16777232, new Op01000010());
            PglRegistry.register(16777233, new Op01000011());
            PglRegistry.register(16777235, new Op01000013());
            PglRegistry.register(16777238, new Op01000016());
            PglRegistry.register(16777239, new Op01000017());
            PglRegistry.register(16777241, new Op01000019());
            PglRegistry.register(16777242, new Op0100001A());
            PglRegistry.register(16777243, new Op0100001B());
            PglRegistry.register(16777244, new Op0100001C());
            PglRegistry.register(16777245, new Op0100001D());
            PglRegistry.register(16777246, new Op0100001E());
            PglRegistry.register(16777247, new Op0100001F());
            PglRegistry.register(16777248, new Op01000020());
            PglRegistry.register(16777249, new Op01000021());
            PglRegistry.register(16777250, new Op01000022());
            PglRegistry.register(16777251, new Op01000023());
            PglRegistry.register(16777240, new Op01000018());
            PglRegistry.register(16777252, new Op01000024());
            PglRegistry.register(16777253, new Op01000025());
            PglRegistry.register(16777254, new Op01000026());
            PglRegistry.register(16777255, new Op01000027());
            PglRegistry.register(16777256, new Op01000028());
            PglRegistry.register(16777257, new Op01000029());
            PglRegistry.register(16777258, new Op0100002A());
            PglRegistry.register(16777259, new Op0100002B());
            PglRegistry.register(16777261, new Op0100002D());
            PglRegistry.register(16777266, new Op01000032());
            PglRegistry.register(16777272, new Op01000038());
            PglRegistry.register(33554435, new Op02000003());
            // Post-init work starts only after every handler in the list above is registered.
            PostInitTask.start();
            PostInitHook.start();
            pgla.a(16777219, 0, 0L, null, appContext);
            // Set last, so an exception in any step above leaves initialized false and a later
            // call runs the whole sequence again.
            initialized = true;
        }
    }

    // 预加载token
    public static synchronized void prefetchToken(String tokenName) {
        // Without a session, nothing is prefetched and no listener is told.
        if (BelsaZoContext.getInstance().getSession() == null) {
            return;
        }

        TokenConfig config = registeredTokens.get(tokenName);
        // getToken takes the class lock again, which is allowed because Java monitors are
        // reentrant; the config's observers are added on each call, and those already in the set
        // are ignored.
        if (getToken(tokenName) != null && config != null) {
            observers.addAll(config.tokens);
            TokenListener listener = TokenListenerRegistry.getItokenListener(tokenName);
            if (listener != null) {
                listener.onTokenReady((String) pgla.a(16777217, 0, 0L, "", new byte[]{}));
            }
        }
    }

    // 注册token
    public static boolean registerToken(Context context, TokenConfig config) {
        synchronized (PglTokenManager.class) {
            if (context == null) {
                throw new NullPointerException((String) pgla.a(16777217, 0, 0L, "", new byte[]{}));
            }
            if (config == null) {
                throw new NullPointerException((String) pgla.a(16777217, 0, 0L, "", new byte[]{}));
            }

            // name wins when non-empty, otherwise fallbackName is used; for example name "" and
            // fallbackName web give the key web.
            String primaryName = (config.name != null && config.name.length() > 0)
                ? config.name
                : config.fallbackName;

            if (primaryName == null || primaryName.length() <= 0) {
                throw new NullPointerException((String) pgla.a(16777217, 0, 0L, "", new byte[]{}));
            }

            // The caller's context is used to initialize on first registration, so callers need
            // not call init first.
            if (!initialized) {
                synchronized (PglTokenManager.class) {
                    if (!initialized) {
                        init(context);
                        initialized = true;
                    }
                }
            }

            // A name that is already registered returns false without calling pgla.a again.
            if (!registeredTokens.containsKey(primaryName)) {
                // Positions are fixed: thirteen single values in this order, then the
                // extra-parameter array, then the flag array.
                JSONArray jsonData = new JSONArray();
                jsonData.put(TokenConfig.encode(config.name));
                jsonData.put(TokenConfig.encode(config.region));
                jsonData.put(TokenConfig.encode(config.fallbackName));
                jsonData.put(TokenConfig.encode(config.version));
                jsonData.put(TokenConfig.encode(DeviceIdProvider.getId()));
                jsonData.put(TokenConfig.encode(config.sdkId));
                jsonData.put(TokenConfig.encode(config.appKey));
                jsonData.put(TokenConfig.encode(config.channel));
                jsonData.put(TokenConfig.encode(config.host));
                jsonData.put(TokenConfig.encode(config.path));
                // Numeric settings are stored as strings, not JSON numbers.
                jsonData.put(String.valueOf(config.timeoutMs));
                jsonData.put(String.valueOf(config.retryCount));
                jsonData.put(String.valueOf(config.maxSize));

                // Flattened as alternating key and value entries, skipping empty keys; for example
                // entries a=1 and ""=2 give only the encoded a and encoded 1.
                JSONArray extraParams = new JSONArray();
                for (Map.Entry<String, String> entry : config.extraParams.entrySet()) {
                    if (!TextUtils.isEmpty(entry.getKey())) {
                        extraParams.put(TokenConfig.encode(entry.getKey()));
                        extraParams.put(TokenConfig.encode(entry.getValue()));
                    }
                }
                jsonData.put(extraParams);

                JSONArray flagParams = new JSONArray();
                for (Map.Entry<String, String> entry : config.flags.entrySet()) {
                    if (!TextUtils.isEmpty(entry.getKey())) {
                        if (entry.getKey().equals("") &&
                            TextUtils.equals(entry.getValue(), "")) {
                            FlagState.enabled = false;
                            FlagState.value = config.flagValue;
                        }
                        flagParams.put(TokenConfig.encode(entry.getKey()));
                        flagParams.put(TokenConfig.encode(entry.getValue()));
                    }
                }
                jsonData.put(flagParams);

                String jsonString = jsonData.toString();
                int i2 = PglRegistry.version;
                // The result is cast to Boolean, and only true records the config.
                boolean result = (Boolean) pgla.a(67108865, 0, 0L, jsonString, null);
                if (result) {
                    // Recording happens only on success, so a name whose registration failed can
                    // be registered again.
                    registeredTokens.put(primaryName, config);
                    return true;
                }
            }
            return false;
        }
    }

    // 使用CopyOnWriteArraySet，迭代时不需要锁
    public static void notifyTokenLoaded(String token) {
        // Null or empty tokens reach no observer.
        if (!TextUtils.isEmpty(token)) {
            pgla.a(16777217, 0, 0L, "", new byte[]{});
            // Observers run on the caller's thread in the order they were added.
            for (PglITokenObserver observer : observers) {
                observer.onTokenLoaded(token);
            }
        }
    }

    public interface TokenCallback {
        Map<String, String> lookup(String key, byte[] data);
        void onLoaded(String token);
        void onError(String message);
    }
}
