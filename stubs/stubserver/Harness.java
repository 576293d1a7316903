/*
 * Stand-in helper for tests: points the app at a StubServer (the stand-in for the app's server
 * and the Qiniu upload host). The app's API calls go to RequestUtil.SERVER_URL; the Qiniu SDK
 * (7.2.3, fixed http zone hosts upload.qiniu.com / up.qiniu.com and their IPs) is routed to the
 * server through the JVM's http.proxyHost/http.proxyPort, which its OkHttp client honours via the
 * default ProxySelector; loopback stays direct (http.nonProxyHosts default).
 */
package stubserver;

import com.brirenix.net.RequestUtil;

public final class Harness {

    private Harness() {
    }

    public static void pointAppAt(StubServer server) {
        RequestUtil.SERVER_URL = server.baseUrl();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }
}
