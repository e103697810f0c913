/*
 * Stand-in for the Xray core library (libv2ray, a native gomobile library that no registry
 * serves), written from XrayVpnService's calls. It routes no traffic: see CoreController.
 */
package libv2ray;

public final class Libv2ray {
    private Libv2ray() {
    }

    /** Names the directory that holds the core's data files (geoip.dat); the stand-in reads none. */
    public static void initCoreEnv(String dir, String key) {
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
