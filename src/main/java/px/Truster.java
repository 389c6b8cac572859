/*
 * Returns a one-element array holding an X509 trust manager. Its client and server checks return
 * without looking at the chain, so no certificate is refused, and it names no accepted issuers.
 */
package px;

import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trust managers for the client's SSL context: one that accepts every certificate.
 */
public class Truster {

    public TrustManager[] getTrustmanager() {
        return new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
    }
}
