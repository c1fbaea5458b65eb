/*
 * Plays a script of Dart-side steps against the app under Robolectric and prints what the app does
 * in reply. run reads every line of the calls file, starts BackendServer, creates the manifest's
 * content providers and lists its widget providers, then starts the Dart harness and keeps its
 * activity in host. Each line gets its $keys filled from earlier replies, is split into a command
 * and its arguments, and is sent to a helper. After each line, Dart is idled, queued service
 * starts and stops are carried out, and newly started activities are printed. Later commands
 * depend on static state that earlier ones set: view fills views for maploaded, markers and tap;
 * markers fills listed for tap; and an activity started for a result sets forResult for back.
 */
import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import testing.Dart;
import testing.Json;

/**
 * The start: runs the app under Robolectric from the manifest (App, then MainActivity) and plays
 * the Dart side from a calls file given as -Dcalls=FILE (see the README). Not run by a plain
 * "mvn test": its name is not a test's.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls");
        // A value that still begins with "${" is treated the same as a missing one.
        if (file == null || file.isEmpty() || file.startsWith("${")) {
            throw new IllegalArgumentException("give the calls file as -Dcalls=FILE");
        }
        java.nio.file.Path path = Paths.get(file);
        // A relative path is resolved against basedir when that property is set, otherwise against
        // the working directory.
        if (!path.isAbsolute() && System.getProperty("basedir") != null) {
            path = Paths.get(System.getProperty("basedir")).resolve(file);
        }
        // The whole file is read before anything starts, so a missing file fails the run before
        // the backend or the app is touched.
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        BackendServer.start();
        // Providers are installed before Dart.start, so the activity and everything it calls find
        // them and the widget list already in place.
        installContentProviders();
        installWidgetProviders();
        Dart dart = Dart.start().printTo(AppRunner::print);
        // Kept for started(), which reads the activity requests through this activity's shadow.
        host = dart.activity;
        print("<< started " + dart.activity.getClass().getName() + " in " + dart.activity.getApplication().getClass().getName());
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Filled before it is echoed, so the ">>" line shows the values that are actually
            // used.
            line = fill(line, dart.replied);
            print(">> " + line);
            // Splits into at most four parts: the command, two words, and the rest kept whole, so
            // JSON with spaces stays in one piece. For example, call ch m {"a": 1} gives parts[3]
            // = {"a": 1}. Commands whose JSON or text starts after one word split again with a
            // limit of 3, or 2 for fix and open.
            String[] parts = line.split("\\s+", 4);
            try {
                switch (parts[0]) {
                    case "call":
                        dart.call(parts[1], parts[2], parts.length > 3 ? Json.parse(parts[3]) : null);
                        break;
                    case "listen": {
                        String[] p = line.split("\\s+", 3);
                        dart.listen(p[1], p.length > 2 ? Json.parse(p[2]) : null);
                        break;
                    }
                    case "view":
                        // Each view is stored under its id, so map(id) can later find it for
                        // maploaded, markers and tap.
                        views.put(Integer.parseInt(parts[2]), dart.view(parts[1], Integer.parseInt(parts[2]), parts.length > 3 ? Json.parse(parts[3]) : null));
                        break;
                    case "wait":
                        Dart.waitFor(Long.parseLong(parts[1]));
                        break;
                    case "backend": {
                        String[] p = line.split("\\s+", 3);
                        // A backend line with no body stores an empty string.
                        BackendServer.put(p[1], p.length > 2 ? p[2] : "");
                        break;
                    }
                    case "mmkv": {
                        String[] p = line.split("\\s+", 3);
                        // The JSON must be an object; anything else fails the cast, and the catch
                        // below prints the exception.
                        store(p[1], (java.util.Map<?, ?>) Json.parse(p[2]));
                        break;
                    }
                    case "fix":
                        app.track.GpsTrackLogic.INSTANCE.onLocationChanged(fix((java.util.Map<?, ?>) Json.parse(line.split("\\s+", 2)[1])));
                        break;
                    case "place":
                        place(parts[1], Integer.parseInt(parts[2]));
                        break;
                    case "look":
                        look(Integer.parseInt(parts[1]));
                        break;
                    case "grant":
                        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(parts[1]);
                        break;
                    case "steps":
                        steps(Float.parseFloat(parts[1]));
                        break;
                    case "back": {
                        String[] p = line.split("\\s+", 3);
                        back(dart, Integer.parseInt(p[1]), p.length > 2 ? (java.util.Map<?, ?>) Json.parse(p[2]) : null);
                        break;
                    }
                    case "install":
                        install(parts[1]);
                        break;
                    case "open":
                        open(dart, line.split("\\s+", 2)[1]);
                        break;
                    case "broadcast": {
                        String[] p = line.split("\\s+", 3);
                        broadcast(p[1], p.length > 2 ? (java.util.Map<?, ?>) Json.parse(p[2]) : null);
                        break;
                    }
                    case "maploaded":
                        // Calls every map-loaded listener that the map of view parts[1] holds, as
                        // the map engine would when the map finishes loading.
                        for (com.amap.api.maps.AMap.OnMapLoadedListener l : kept(map(parts[1]), com.amap.api.maps.AMap.OnMapLoadedListener.class)) l.onMapLoaded();
                        break;
                    case "markers":
                        markers(parts[1]);
                        break;
                    case "tap": {
                        // parts[2] is a position in the list that the last markers line printed
                        // for that view, so markers must come first; otherwise the lookup throws
                        // and the exception is printed.
                        com.amap.api.maps.model.Marker marker = listed.get(Integer.parseInt(parts[1])).get(Integer.parseInt(parts[2]));
                        for (com.amap.api.maps.AMap.OnMarkerClickListener l : kept(map(parts[1]), com.amap.api.maps.AMap.OnMarkerClickListener.class)) l.onMarkerClick(marker);
                        break;
                    }
                    case "received":
                        // With a second word, only the requests that BackendServer.received
                        // matches for it are printed. Multipart bodies are left out of the output.
                        for (BackendServer.Request r : parts.length > 1 ? BackendServer.received(parts[1]) : BackendServer.received()) {
                            print("<< received " + r + (r.contentType != null && r.contentType.startsWith("multipart") ? "" : ": " + r.bodyText()));
                        }
                        break;
                    default:
                        print("<< unknown line: " + line);
                }
            } catch (RuntimeException e) {
                print("<< exception " + e);
            }
            // Runs after every line, including failed and unknown ones, so each line's services
            // and activity starts appear before the next line is echoed.
            Dart.idle();
            runServices();
            activities();
        }
        dart.controller.pause().stop().destroy();
    }

    /**
     * Android creates the manifest's content providers as the process starts (androidx.startup's
     * among them: ProcessLifecycleOwner, WorkManager); Robolectric creates none, so the runner does.
     */
    private static void installContentProviders() throws Exception {
        // Robolectric's application here is the same one the app runs in, so changes made to its
        // info are seen by the providers.
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Android names the main process after the package here too; Robolectric leaves it null.
        app.getApplicationInfo().processName = app.getPackageName();
        android.content.pm.ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers;
        // A manifest without providers gives null, which is treated as an empty list.
        for (android.content.pm.ProviderInfo info : providers == null ? new android.content.pm.ProviderInfo[0] : providers) {
            @SuppressWarnings("unchecked")
            Class<? extends android.content.ContentProvider> type =
                    (Class<? extends android.content.ContentProvider>) Class.forName(info.name);
            // create(info) gives each provider its manifest entry. A class that cannot be found
            // throws, and the whole run ends.
            org.robolectric.Robolectric.buildContentProvider(type).create(info);
        }
    }

    /**
     * Service controllers keyed by class name. They last across lines, so a second start reaches
     * the same instance until it is stopped.
     */
    private static final java.util.Map<String, org.robolectric.android.controller.ServiceController<?>> services = new java.util.HashMap<>();
    /**
     * Shared by all services and incremented before each start, so the first start gets id 1.
     */
    private static int startId;

    /**
     * Android creates a started service once and hands it each start, and destroys it when it is
     * stopped or stops itself; Robolectric only records these, so the runner does the rest.
     */
    @SuppressWarnings("unchecked")
    private static void runServices() {
        org.robolectric.shadows.ShadowApplication shadow = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        // Drains every start recorded since the last line. A failing start is printed and the
        // remaining starts still run.
        for (android.content.Intent start; (start = shadow.getNextStartedService()) != null; ) {
            try {
                String name = start.getComponent().getClassName();
                org.robolectric.android.controller.ServiceController<?> service = services.get(name);
                if (service == null) {
                    // Created only for the first start of a class; later starts reuse the
                    // controller in services.
                    service = org.robolectric.Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), start).create();
                    services.put(name, service);
                }
                service.withIntent(start).startCommand(0, ++startId);
            } catch (Exception e) {
                print("<< exception " + e);
            }
            Dart.idle();
        }
        // A stop for a service that was never started, or was already removed, finds no controller
        // and is ignored.
        for (android.content.Intent stop; (stop = shadow.getNextStoppedService()) != null; ) {
            org.robolectric.android.controller.ServiceController<?> service = services.remove(stop.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        // Services that stopped themselves are destroyed and dropped, so their next start creates
        // a fresh instance.
        services.values().removeIf(service -> {
            if (!org.robolectric.Shadows.shadowOf(service.get()).isStoppedBySelf()) return false;
            service.destroy();
            return true;
        });
    }

    /** Android lists the manifest's widget providers (receivers with android.appwidget.provider) as installed. */
    private static void installWidgetProviders() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.pm.ActivityInfo[] receivers = app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_RECEIVERS | android.content.pm.PackageManager.GET_META_DATA).receivers;
        for (android.content.pm.ActivityInfo info : receivers == null ? new android.content.pm.ActivityInfo[0] : receivers) {
            // Only receivers whose meta-data names an app widget provider count; other receivers
            // are skipped.
            if (info.metaData == null || !info.metaData.containsKey(android.appwidget.AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) continue;
            // Only the component is set, which is what the provider filter in the refresh code
            // compares.
            android.appwidget.AppWidgetProviderInfo provider = new android.appwidget.AppWidgetProviderInfo();
            provider.provider = new android.content.ComponentName(app, info.name);
            widgets().addInstalledProvider(provider);
        }
    }

    private static org.robolectric.shadows.ShadowAppWidgetManager widgets() {
        return org.robolectric.Shadows.shadowOf(android.appwidget.AppWidgetManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()));
    }

    /** The user places a widget: the host binds the id, then the system enables the provider (first one) and updates it. */
    private static void place(String provider, int id) {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.ComponentName component = new android.content.ComponentName(app, provider);
        // Checked before binding, because after bindAppWidgetId the new id itself would make the
        // list non-empty.
        boolean first = android.appwidget.AppWidgetManager.getInstance(app).getAppWidgetIds(component).length == 0;
        widgets().bindAppWidgetId(id, component);
        // The enabled broadcast goes out only for the first id of that provider; every placement
        // gets an update for just its own id.
        if (first) app.sendBroadcast(new android.content.Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component));
        app.sendBroadcast(new android.content.Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
    }

    /** Prints what widget id shows (its bitmap, saved as target/widgets/ID.png) and what a tap on it opens. */
    private static void look(int id) throws Exception {
        android.view.View view = widgets().getViewFor(id);
        // Waits up to 100 × 50 ms, about 5 s, until the widget's image holds a bitmap.
        for (int i = 0; i < 100 && (view == null || picture(view) == null); i++) {
            Dart.waitFor(50);
            view = widgets().getViewFor(id);
        }
        android.graphics.Bitmap bitmap = view == null ? null : picture(view);
        if (bitmap == null) {
            print("<< widget " + id + ": nothing drawn");
            return;
        }
        // The path is relative to the working directory; the folder is created when it is missing.
        java.io.File file = new java.io.File("target/widgets/" + id + ".png");
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The tap is on the image view, and the activity it starts is read from the host
        // activity's queue.
        view.findViewById(top.brimetor.mua.R.id.image).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = started().getNextStartedActivityForResult();
        print("<< widget " + id + ": " + bitmap.getWidth() + "x"
                + bitmap.getHeight() + " " + file.getAbsolutePath() + ", a tap opens " + (opened == null ? null : opened.intent.getDataString()));
    }

    private static android.graphics.Bitmap picture(android.view.View view) {
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) view.findViewById(top.brimetor.mua.R.id.image)).getDrawable();
        // Any other kind of drawable, or no drawable, counts as nothing drawn yet.
        return d instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) d).getBitmap() : null;
    }

    /** Writes values into an MMKV store, as the Dart side's own MMKV package does (no channel). */
    private static void store(String id, java.util.Map<?, ?> values) {
        // Opened in multi-process mode.
        com.tencent.mmkv.MMKV mmkv = com.tencent.mmkv.MMKV.mmkvWithID(id, com.tencent.mmkv.MMKV.MULTI_PROCESS_MODE);
        for (java.util.Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            Object v = e.getValue();
            // Integers, longs, doubles and booleans keep their type; anything else, nested maps
            // included, is stored as its String.valueOf text, and null is stored as a null string.
            if (v instanceof Integer) mmkv.encode(key, (int) (Integer) v);
            else if (v instanceof Long) mmkv.encode(key, (long) (Long) v);
            else if (v instanceof Double) mmkv.encode(key, (double) (Double) v);
            else if (v instanceof Boolean) mmkv.encode(key, (boolean) (Boolean) v);
            else mmkv.encode(key, v == null ? null : String.valueOf(v));
        }
    }

    /** A location fix as the device hands it to the AMap client's listener, taken now. */
    private static com.amap.api.location.AMapLocation fix(java.util.Map<?, ?> m) {
        // type, latitude and longitude are required, and a missing one throws. The remaining
        // fields are set only when present.
        com.amap.api.location.AMapLocation loc = new com.amap.api.location.AMapLocation("gps");
        loc.setLocationType(((Number) m.get("type")).intValue());
        loc.setLatitude(((Number) m.get("latitude")).doubleValue());
        loc.setLongitude(((Number) m.get("longitude")).doubleValue());
        if (m.get("accuracy") != null) loc.setAccuracy(((Number) m.get("accuracy")).floatValue());
        // The time is always the current time, whatever the line holds.
        loc.setTime(System.currentTimeMillis());
        if (m.get("country") != null) loc.setCountry((String) m.get("country"));
        if (m.get("province") != null) loc.setProvince((String) m.get("province"));
        if (m.get("city") != null) loc.setCity((String) m.get("city"));
        if (m.get("district") != null) loc.setDistrict((String) m.get("district"));
        if (m.get("address") != null) loc.setAddress((String) m.get("address"));
        return loc;
    }

    /** The device's step-counter sensor (added on first use) reports its count since boot to its listeners. */
    private static void steps(float count) {
        android.hardware.SensorManager sensors = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.hardware.SensorManager.class);
        // The sensor is added only on the first call; later calls find it through
        // getDefaultSensor.
        android.hardware.Sensor sensor = sensors.getDefaultSensor(android.hardware.Sensor.TYPE_STEP_COUNTER);
        if (sensor == null) {
            sensor = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_STEP_COUNTER);
            org.robolectric.Shadows.shadowOf(sensors).addSensor(sensor);
        }
        // The value is sent as given, a running total, so two lines of 100 and 130 report 30 new
        // steps to a listener that computes differences.
        org.robolectric.Shadows.shadowOf(sensors).sendSensorEventToListeners(
                org.robolectric.shadows.SensorEventBuilder.newBuilder(sensor, new float[] {count}).setTimestamp(System.nanoTime()).build());
    }

    /**
     * Set once in run, before the first line.
     */
    private static android.app.Activity host;

    /** Android keeps every started activity's request; the runner reads them through the app's activity. */
    private static org.robolectric.shadows.ShadowActivity started() {
        return org.robolectric.Shadows.shadowOf(host);
    }

    /**
     * Only the latest request started for a result is kept; back consumes it.
     */
    private static org.robolectric.shadows.ShadowActivity.IntentForResult forResult;

    /** Prints the activities the app started during the line; keeps the latest one started for a result. */
    private static void activities() {
        java.util.LinkedList<org.robolectric.shadows.ShadowActivity.IntentForResult> all = new java.util.LinkedList<>();
        // addFirst reverses the order in which requests are read. In the loop below, the last one
        // printed with a request code is the one kept in forResult.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult r; (r = started().getNextStartedActivityForResult()) != null; ) all.addFirst(r);
        // The application's own queue of started activities is emptied as well after each line.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        for (org.robolectric.shadows.ShadowActivity.IntentForResult r : all) {
            android.content.Intent i = r.intent;
            print("<< activity " + i.getAction() + " " + i.getDataString() + " "
                    + (i.getComponent() != null ? i.getComponent().flattenToShortString() : i.getPackage()) + " " + extras(i.getExtras())
                    + (r.requestCode >= 0 ? " for result " + r.requestCode : ""));
            if (r.requestCode >= 0) forResult = r;
        }
    }

    private static String extras(android.os.Bundle b) {
        if (b == null) return "{}";
        // A TreeMap sorts the keys, so the printed extras come out in the same order on every run.
        java.util.Map<String, Object> m = new java.util.TreeMap<>();
        for (String k : b.keySet()) m.put(k, b.get(k));
        return m.toString();
    }

    private static android.os.Bundle bundle(java.util.Map<?, ?> m) {
        android.os.Bundle b = new android.os.Bundle();
        // No extras give an empty Bundle rather than null.
        if (m == null) return b;
        for (java.util.Map.Entry<?, ?> e : m.entrySet()) {
            String k = String.valueOf(e.getKey());
            Object v = e.getValue();
            // Uses the same type mapping as store: the four primitive kinds keep their type,
            // everything else becomes a string.
            if (v instanceof Integer) b.putInt(k, (Integer) v);
            else if (v instanceof Long) b.putLong(k, (Long) v);
            else if (v instanceof Double) b.putDouble(k, (Double) v);
            else if (v instanceof Boolean) b.putBoolean(k, (Boolean) v);
            else b.putString(k, v == null ? null : String.valueOf(v));
        }
        return b;
    }

    /**
     * The user comes back from the latest activity started for a result: MainActivity is shown
     * again, and Android hands it the result after its start and before its resume.
     */
    private static void back(Dart dart, int resultCode, java.util.Map<?, ?> extras) {
        if (forResult == null) {
            print("<< no activity to come back from");
            return;
        }
        android.content.Intent request = forResult.intent;
        // Cleared first, so a second back without a new request prints that there is nothing to
        // come back from.
        forResult = null;
        // restart runs onRestart and onStart. The result is delivered next and resume comes last,
        // matching the order Android uses.
        dart.controller.pause().stop().restart();
        // No extras means no data intent at all, not an empty one.
        org.robolectric.Shadows.shadowOf(dart.activity).receiveResult(request, resultCode, extras == null ? null : new android.content.Intent().putExtras(bundle(extras)));
        dart.controller.resume();
    }

    /** The device has that app: its package with a launcher activity. */
    private static void install(String pkg) throws Exception {
        android.content.pm.PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        org.robolectric.Shadows.shadowOf(pm).installPackage(info);
        // The launcher activity is always named pkg + ".Main", with a MAIN/LAUNCHER filter, so
        // launch-intent and launcher queries for the package find it.
        android.content.ComponentName main = new android.content.ComponentName(pkg, pkg + ".Main");
        org.robolectric.Shadows.shadowOf(pm).addActivityIfNotPresent(main);
        android.content.IntentFilter launcher = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
        launcher.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        org.robolectric.Shadows.shadowOf(pm).addIntentFilterForActivity(main, launcher);
    }

    /** The user opens a link from another app: Android resolves the VIEW intent; the singleTop MainActivity on top gets it as a new intent. */
    private static void open(Dart dart, String uri) {
        android.content.Intent view = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(uri))
                .addCategory(android.content.Intent.CATEGORY_BROWSABLE);
        java.util.List<android.content.pm.ResolveInfo> found = dart.activity.getPackageManager()
                .queryIntentActivities(view, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
        // Only the first match is checked. It must be the running activity's own class; otherwise
        // the link is printed as unhandled.
        if (found.isEmpty() || !found.get(0).activityInfo.name.equals(dart.activity.getClass().getName())) {
            print("<< no activity of the app opens " + uri);
            return;
        }
        // The intent is made explicit for the running activity and delivered through onNewIntent
        // rather than a fresh start.
        dart.controller.newIntent(view.setComponent(new android.content.ComponentName(dart.activity, dart.activity.getClass())));
    }

    /**
     * The system or an SDK sends a broadcast to the app's receivers. For PROVIDERS_CHANGED the
     * provider that the extras name is switched first; the battery's broadcast stays (sticky) and
     * the battery service reports its level and charging state.
     */
    private static void broadcast(String action, java.util.Map<?, ?> extras) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.Intent intent = new android.content.Intent(action).putExtras(bundle(extras));
        // With no enabled extra, the named provider is switched on.
        if (android.location.LocationManager.PROVIDERS_CHANGED_ACTION.equals(action) && intent.hasExtra(android.location.LocationManager.EXTRA_PROVIDER_NAME)) {
            org.robolectric.Shadows.shadowOf(app.getSystemService(android.location.LocationManager.class)).setProviderEnabled(
                    intent.getStringExtra(android.location.LocationManager.EXTRA_PROVIDER_NAME),
                    intent.getBooleanExtra(android.location.LocationManager.EXTRA_PROVIDER_ENABLED, true));
        }
        if (android.content.Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            // the battery service reports the same state as its broadcast
            org.robolectric.shadows.ShadowBatteryManager battery = org.robolectric.Shadows.shadowOf(app.getSystemService(android.os.BatteryManager.class));
            // The capacity is level × 100 / scale in integer math. For example, level 3 with scale
            // 4 gives 75, and level 50 with no scale gives 50. A scale of 0 throws, and the
            // exception is printed.
            int scale = intent.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, 100);
            battery.setIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY, intent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, 0) * 100 / scale);
            // With no status extra, the battery counts as discharging. Only charging and full
            // count as charging.
            int status = intent.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_DISCHARGING);
            battery.setIsCharging(status == android.os.BatteryManager.BATTERY_STATUS_CHARGING || status == android.os.BatteryManager.BATTERY_STATUS_FULL);
            // Sent sticky, so a later registration for this action receives the last state
            // straight away.
            app.sendStickyBroadcast(intent);
        } else {
            app.sendBroadcast(intent);
        }
    }

    /**
     * Platform views created by view lines, keyed by view id.
     */
    private static final java.util.Map<Integer, io.flutter.plugin.platform.PlatformView> views = new java.util.HashMap<>();
    /**
     * The marker list that the last markers line printed for each view id, in printed order.
     */
    private static final java.util.Map<Integer, java.util.List<com.amap.api.maps.model.Marker>> listed = new java.util.HashMap<>();

    private static com.amap.api.maps.AMap map(String id) {
        // The view with that id must be an AMap TextureMapView; any other view fails the cast.
        return ((com.amap.api.maps.TextureMapView) views.get(Integer.parseInt(id)).getView()).getMap();
    }

    /** Prints the markers that the map holds, as AMap keeps them; `tap` takes their numbers. */
    private static void markers(String id) throws IllegalAccessException {
        java.util.List<com.amap.api.maps.model.Marker> all = kept(map(id), com.amap.api.maps.model.Marker.class);
        // Sorts by the digits in each id. For example, "Marker3" (3) comes before "Marker12" (12).
        // The leading "0" turns an id without digits into 0 instead of an empty string.
        all.sort(java.util.Comparator.comparing(m -> Integer.parseInt("0" + m.getId().replaceAll("\\D", ""))));
        listed.put(Integer.parseInt(id), all);
        for (int n = 0; n < all.size(); n++) {
            com.amap.api.maps.model.Marker m = all.get(n);
            Object o = m.getObject();
            // Each line shows the position, the title, the keys of a Bundle or Map object sorted
            // (or another object's class name), and whether the marker is visible.
            print("<< marker " + n + " " + m.getId() + ": " + m.getPosition().latitude + "," + m.getPosition().longitude
                    + (m.getTitle() != null ? " \"" + m.getTitle() + "\"" : "")
                    + (o instanceof android.os.Bundle ? " " + new java.util.TreeSet<>(((android.os.Bundle) o).keySet())
                            : o instanceof java.util.Map ? " " + new java.util.TreeSet<Object>(((java.util.Map<?, ?>) o).keySet()) : o != null ? " " + o.getClass().getSimpleName() : "")
                    + (m.isVisible() ? " visible" : " hidden"));
        }
    }

    /**
     * The listeners of that type that AMap keeps for its map: its engine calls them as the map
     * loads or a marker is tapped. Found among the objects that AMap's delegate holds.
     */
    private static <T> java.util.List<T> kept(com.amap.api.maps.AMap map, Class<T> type) throws IllegalAccessException {
        // A breadth-first walk over the object graph under the map, at most 12 levels deep.
        java.util.List<T> found = new java.util.ArrayList<>();
        // The identity set visits each object once, so cycles and shared objects end the walk
        // instead of repeating it.
        java.util.Set<Object> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        java.util.List<Object> level = java.util.Collections.singletonList(map);
        for (int depth = 0; depth < 12 && !level.isEmpty(); depth++) {
            java.util.List<Object> next = new java.util.ArrayList<>();
            for (Object o : level) {
                if (o == null || !seen.add(o)) continue;
                // A match is collected and not searched further. The map itself is never returned.
                if (type.isInstance(o) && o != map) {
                    found.add(type.cast(o));
                    continue;
                }
                // Collections, map values and arrays are expanded. Other objects have their fields
                // read only when their class is in an AMap package.
                if (o instanceof java.util.Collection) next.addAll((java.util.Collection<?>) o);
                else if (o instanceof java.util.Map) next.addAll(((java.util.Map<?, ?>) o).values());
                else if (o instanceof Object[]) next.addAll(java.util.Arrays.asList((Object[]) o));
                else if (o.getClass().getName().startsWith("com.amap.") || o.getClass().getName().startsWith("com.autonavi.")) {
                    for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                        for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                            // Static and primitive fields are skipped, and so are fields that
                            // reflection cannot open.
                            if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                            if (!f.trySetAccessible()) continue;
                            next.add(f.get(o));
                        }
                    }
                }
            }
            level = next;
        }
        return found;
    }

    /** Replaces each $key whose key an earlier map reply held by that reply's value. */
    private static String fill(String line, java.util.Map<String, Object> replied) {
        // A key is letters, digits and underscores. For example, with replies {id=7}, "{\"id\":
        // $id}" becomes "{\"id\": 7}". $missing is left as it is.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$(\\w+)").matcher(line);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Object v = replied.get(m.group(1));
            // quoteReplacement keeps any $ or \ in a reply value literal instead of treating it as
            // a group reference.
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(v == null ? m.group() : String.valueOf(v)));
        }
        return m.appendTail(sb).toString();
    }

    private static void print(String s) {
        System.out.println(s);
        // Flushed at once, so lines appear in order with the output sent here from Dart.
        System.out.flush();
    }
}
