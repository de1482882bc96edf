/*
 * Loads a classpath resource as text, rewrites each date token to an ISO date relative to the
 * current day, and hands the result to the host database; params builds a map from alternating key
 * and value arguments.
 */
package kd.scmc.im.ai;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.host.HostDatabase;

/** Loads a test data file into the stand-in host; "@+N" and "@-N" stand for the date N days from today. */
public final class TestData {
    private static final Pattern DAYS = Pattern.compile("@([+-]\\d+)");

    private TestData() {
    }

    public static void load(String resource) {
        try (InputStream in = TestData.class.getResourceAsStream("/" + resource)) {
            Matcher m = DAYS.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                // Each match is replaced in place: for "@-3" the group is "-3", so the token
                // becomes today's date minus three days, written as yyyy-MM-dd.
                m.appendReplacement(sb, LocalDate.now().plusDays(Long.parseLong(m.group(1))).toString());
            }
            HostDatabase.load(m.appendTail(sb).toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Params from key/value pairs. */
    public static Map<String, String> params(String... keyValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }
}
