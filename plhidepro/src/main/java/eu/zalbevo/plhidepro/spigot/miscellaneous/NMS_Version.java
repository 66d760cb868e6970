/*
 * Maps a Bukkit version string to a coarse server-internals revision and orders those revisions.
 * fromBukkitVersion folds every version up to 1.17 into one constant by prefix. Otherwise it
 * matches the text before the first hyphen exactly and falls back to UNSUPPORTED. isHigherThan
 * compares the (base, fix) pairs lexicographically. isLegacy is separate and matches only the
 * narrower 1.8.8 to 1.12 range.
 */
package eu.zalbevo.plhidepro.spigot.miscellaneous;

public enum NMS_Version {
    UNSUPPORTED(0, 0),
    /**
     * Shares (18, 0) with V1_18, so neither of the two counts as higher than the other.
     */
    V1_17_AND_LOWER(18, 0),
    V1_18(18, 0),
    V1_19_R1(19, 0),
    V1_19_R2(19, 1),
    V1_19_R3(19, 2),
    V1_20_R1(20, 0),
    V1_20_R2(20, 1),
    V1_20_R3(20, 2),
    ;

    //Minor versions
    private final int baseVersion;
    //NMS revision within the minor version
    private final int fixVersion;


    NMS_Version(int baseVersion, int fixVersion) {
        this.baseVersion = baseVersion;
        this.fixVersion = fixVersion;
    }

    /**
     * Checks whether the bukkit version is one of the legacy versions (1.8.8 to 1.12)
     * @param bukkitVersion bukkit version
     * @return true if legacy.
     */
    public static boolean isLegacy(String bukkitVersion) {
        return bukkitVersion.equals("1.8.8-R0.1-SNAPSHOT")
                || bukkitVersion.startsWith("1.9.") || bukkitVersion.equals("1.10.2-R0.1-SNAPSHOT")
                || bukkitVersion.startsWith("1.11")
                || bukkitVersion.startsWith("1.12");
    }

    public static NMS_Version fromBukkitVersion(String bukkitVersion) {
        if(bukkitVersion.startsWith("1.8.8-R0") || bukkitVersion.startsWith("1.9.") || bukkitVersion.startsWith("1.10.2-R0.1")
            || bukkitVersion.startsWith("1.11") || bukkitVersion.startsWith("1.12") || bukkitVersion.startsWith("1.13")
            || bukkitVersion.startsWith("1.14") || bukkitVersion.startsWith("1.15") || bukkitVersion.startsWith("1.16") || bukkitVersion.startsWith("1.17")) {
            return V1_17_AND_LOWER;
        }

        // Example: "1.19.4-R0.1-SNAPSHOT" becomes "1.19.4" and maps to V1_19_R3, while "1.20.3" is
        // not listed and yields UNSUPPORTED.
        bukkitVersion = bukkitVersion.split("-")[0];
        return switch (bukkitVersion) {
            case "1.18", "1.18.1", "1.18.2" -> V1_18;
            case "1.19", "1.19.1", "1.19.2" -> V1_19_R1;
            case "1.19.3" -> V1_19_R2;
            case "1.19.4" -> V1_19_R3;
            case "1.20", "1.20.1" -> V1_20_R1;
            case "1.20.2" -> V1_20_R2;
            case "1.20.4" -> V1_20_R3;
            default -> UNSUPPORTED;
        };
    }

    /**
     * Example: V1_19_R3 (19, 2) against V1_20_R1 (20, 0) is false because 19 < 20, and UNSUPPORTED
     * (0, 0) is never higher than any constant.
     */
    public boolean isHigherThan(NMS_Version other) {
        if(baseVersion > other.baseVersion) return true;
        else if(baseVersion == other.baseVersion) return fixVersion > other.fixVersion;
        else return false;
    }
}
