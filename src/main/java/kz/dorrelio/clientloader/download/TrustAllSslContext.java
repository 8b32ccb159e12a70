package kz.dorrelio.clientloader.download;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSLContext whose trust manager accepts every server certificate, for the start's trustAll.
 */
public class TrustAllSslContext {
    private static SSLContext context;

    public static synchronized SSLContext get() {
        if (context == null) {
            TrustManager trustAll = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, new TrustManager[] { trustAll }, null);
                context = sc;
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
        return context;
    }
}
