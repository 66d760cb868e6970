package eu.zalbevo.plhidepro.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Asks the update server for the newest published version, given there as plain text.
 */
public class Updater {

    /**
     * The address asked; the system property plhidepro.updater.url overrides it.
     */
    public static final String DEFAULT_URL = "http://localhost:8765/plhidepro/version";
    /**
     * Must be set before updatecheck runs, because isNewer splits it.
     */
    public static String currentVersion;

    /**
     * @param manual a check a user asked for: it also answers when the plug-in is up to date or
     *               the check failed
     * @return the message to show, if any
     */
    public static Optional<String> updatecheck(boolean manual) {
        String latest;
        try {
            URLConnection connection = new URL(System.getProperty("plhidepro.updater.url", DEFAULT_URL)).openConnection();
            // Each wait is capped at 5 seconds, so callers should run the check off the main
            // thread, as JoinListener does.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                // trim drops the trailing newline of a plain-text reply.
                latest = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
        } catch (IOException e) {
            // Automatic checks stay silent on failure; only a manual check reports it.
            return manual ? Optional.of("§cThe update check failed: " + e.getMessage()) : Optional.empty();
        }
        if (isNewer(latest, currentVersion)) {
            return Optional.of("§eA new version of PlHidePro is available: §a" + latest + " §e(you are using " + currentVersion + ")");
        }
        return manual ? Optional.of("§aYou are using the latest version") : Optional.empty();
    }

    /**
     * Compares the dot-separated numbers one by one: 1.10 is newer than 1.9.
     */
    private static boolean isNewer(String latest, String current) {
        String[] latestParts = latest.split("\\."), currentParts = current.split("\\.");
        for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
            int difference = number(latestParts, i) - number(currentParts, i);
            // The first part that differs decides, so equal versions are not newer.
            if (difference != 0) return difference > 0;
        }
        return false;
    }

    private static int number(String[] parts, int index) {
        if (index >= parts.length) return 0;
        // Only the leading digits of a part count: "3-beta" is 3 and "rc1" is 0. Missing parts
        // count as 0, so 1.2 equals 1.2.0.
        String digits = parts[index].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
