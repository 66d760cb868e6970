package eu.zalbevo.plhidepro.libs.net.byteflux.libby;

/**
 * The common Maven repositories.
 */
public class Repositories {

    /**
     * The Maven Central repository.
     */
    public static final String MAVEN_CENTRAL = "https://repo1.maven.org/maven2/";

    /**
     * The Sonatype Open Source M2 repository.
     */
    public static final String SONATYPE = "https://oss.sonatype.org/content/groups/public/";

    /**
     * The JCenter repository.
     */
    public static final String JCENTER = "https://jcenter.bintray.com/";

    /**
     * The JitPack repository.
     */
    public static final String JITPACK = "https://jitpack.io/";

    /**
     * Creates a new common repository.
     */
    private Repositories() {
        // Throwing here keeps reflection from making an instance of this constants-only class.
        throw new UnsupportedOperationException("Private constructor");
    }
}
