package eu.zalbevo.plhidepro.libs.net.byteflux.libby;

/**
 * The Libby properties.
 */
public class LibbyProperties {

    /**
     * The Libby version.
     */
    public static final String VERSION = "1.3.0-pre";

    /**
     * The HTTP user-agent for downloading artifacts.
     */
    public static final String HTTP_USER_AGENT = "libby/" + VERSION;
}
