/*
 * Stand-in for the Xray core library (libv2ray, a native gomobile library that no registry
 * serves), written from XrayVpnService's calls. It routes no traffic: see CoreController.
 */
package libv2ray;

public final class Libv2ray {
    private static volatile String dataDir;

    private Libv2ray() {
    }

    /** Keeps the directory that holds the core's data files (geoip.dat). */
    public static void initCoreEnv(String dir, String key) {
        dataDir = dir;
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
