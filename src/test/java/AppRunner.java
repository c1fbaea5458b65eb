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
public class AppRunner {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls");
        if (file == null || file.isEmpty() || file.startsWith("${")) {
            throw new IllegalArgumentException("give the calls file as -Dcalls=FILE");
        }
        java.nio.file.Path path = Paths.get(file);
        if (!path.isAbsolute() && System.getProperty("basedir") != null) {
            path = Paths.get(System.getProperty("basedir")).resolve(file);
        }
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        BackendServer.start();
        Dart dart = Dart.start().printTo(AppRunner::print);
        print("<< started " + dart.activity.getClass().getName() + " in " + dart.activity.getApplication().getClass().getName());
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            line = fill(line, dart.replied);
            print(">> " + line);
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
                        dart.view(parts[1], Integer.parseInt(parts[2]), parts.length > 3 ? Json.parse(parts[3]) : null);
                        break;
                    case "wait":
                        Dart.waitFor(Long.parseLong(parts[1]));
                        break;
                    case "backend": {
                        String[] p = line.split("\\s+", 3);
                        BackendServer.put(p[1], p.length > 2 ? p[2] : "");
                        break;
                    }
                    case "received":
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
            Dart.idle();
        }
        dart.controller.pause().stop().destroy();
    }

    /** Replaces each $key whose key an earlier map reply held by that reply's value. */
    private static String fill(String line, java.util.Map<String, Object> replied) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$(\\w+)").matcher(line);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Object v = replied.get(m.group(1));
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(v == null ? m.group() : String.valueOf(v)));
        }
        return m.appendTail(sb).toString();
    }

    private static void print(String s) {
        System.out.println(s);
        System.out.flush();
    }
}
