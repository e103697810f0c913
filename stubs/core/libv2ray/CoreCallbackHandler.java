/* Stand-in for the Xray core library's callback interface (see Libv2ray). */
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String status);
}
