/*
 * Opens HTTP connections for downloads and returns a DownloadStream holding the response body and
 * its declared length. The overload taking a list of base addresses appends the request path to
 * each base in turn, removes each base that fails from the passed list, and shows an error dialog
 * once none is left. The single-address overload retries in a loop: after a first failure it looks
 * up a system proxy once, and on a 407 from a proxy it asks the user for proxy settings. init must
 * run first, because app is read for parameters and logging. The found proxy and the detection
 * flag are static, so they carry over to every later call.
 */
package kz.dorrelio.clientloader.download;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.swing.JOptionPane;

import kz.dorrelio.clientloader.Application;
import kz.dorrelio.clientloader.ApplicationProps;
import kz.dorrelio.clientloader.DialogUtils;
import kz.dorrelio.clientloader.GlobalLogger;
import kz.dorrelio.clientloader.IntException;
import kz.dorrelio.clientloader.StartModule;

/**
 * Класс для скачки данных
 */
public class HttpClient {
    
    /**
     * Set by init; the logging, parameter lookup and proxy code read it, so any of them called
     * before init throws a NullPointerException.
     */
    private static StartModule app;

    /**
     * До инициализация объекта
     * @param startModule
     */
    public static void init(StartModule startModule){
	app = startModule;
    }

    /**
     * The failed bases are removed from the caller's own list, so a later call with the same list
     * starts at the first base that has not failed yet; for example [a, b] with a failing leaves
     * [b].
     */
    public static synchronized DownloadStream downloadFile(ArrayList<String> base, String req) throws Exception{
        while(!base.isEmpty()){
            String url = base.get(0)+req;
            url = url.replaceAll("(?<!https:|http:)//", "/");
            try {
                return downloadFile(url);
            } catch (Exception ex){
                app.logStackTrace(ex);
                base.remove(0);
            }
        }
        DialogUtils.showMessageDialog(ApplicationProps.getResource("error.connect")+req, JOptionPane.ERROR_MESSAGE);
        throw new IntException("Can't connect to resources");
    }

    /**
     * Static, so the system proxy is looked up at most once per process, after the first failed
     * connection.
     */
    private static boolean proxyDetected = false;

    /**
     * Возвращает поток для скачки файла
     * @param url ссылка
     * @return поток для работы с данными
     * @throws Exception
     */
    public static synchronized DownloadStream downloadFile(String url) throws Exception{
	GlobalLogger.log("URL: " + url);

    // Repeats the request after proxy settings change; it is left only by a return or an
    // exception.
    while(true) {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);

        processTrustAllIfNeeded(conn);

        try {
            conn.connect();
            // a plain http proxy answers 407 to the request itself, so connect() succeeds
            if(conn.getResponseCode() == HttpURLConnection.HTTP_PROXY_AUTH) throw new Exception("Proxy authentication required");
        } catch (Exception ex){
            // On the first failure it looks for a system proxy and retries with it; if none is
            // found, the original exception is passed on.
            if(!proxyDetected){
                detectProxy(url);
                proxyDetected = true;
                if(proxy == null) throw ex;
                continue;
            }
            // After that, only a 407 through a non-direct proxy is handled; any other failure is
            // passed on to the caller.
            if(conn.getResponseCode() != HttpURLConnection.HTTP_PROXY_AUTH || proxy == null || proxy.type() == Proxy.Type.DIRECT) throw ex;

            InetSocketAddress addr = (InetSocketAddress) proxy.address();

            // The dialog is filled in with the host and port of the detected proxy.
            ProxyDialog pd = new ProxyDialog(null, addr.getHostString(), addr.getPort());
            if( ! pd.showDialog() ){
                app.log("Proxy auth settings - disabled by user");
                pd.dispose();
                throw new Exception("Connection error, proxy:407");
            }

            // If the dialog gives no host, control falls through to the status check below, which
            // throws because the code is 407, not 200.
            if(pd.getHost() != null) {
                pd.dispose();
                for (String s : new String[]{"http", "https"}) {
                    System.setProperty(s + ".proxyHost", pd.getHost());
                    System.setProperty(s + ".proxyPort", Integer.toString(pd.getPort()));
                    final String user = pd.getUser();
                    final String password = pd.getPassword();
                    if(user != null) {
                        // Set as the JVM-wide default, so every later connection that meets an
                        // authentication challenge gets these credentials.
                        Authenticator authenticator = new Authenticator() {
                            @Override
                            public PasswordAuthentication getPasswordAuthentication() {
                                return (new PasswordAuthentication(user, password.toCharArray()));
                            }
                        };
                        Authenticator.setDefault(authenticator);
                    }
                }
                continue;
            }
        }


        // Only 200 returns a stream; any other code throws, which lets the list overload move on
        // to the next base.
        if(null != conn && HttpURLConnection.HTTP_OK == conn.getResponseCode()){

            String strStatus  = conn.getResponseMessage() + " (" + conn.getResponseCode() + ")" ;
            GlobalLogger.log("HTTP Status: " + strStatus );
            GlobalLogger.log("HTTP Response Headers: ");
            String strKey;
            int i=1;
            // Starts at 1 because index 0 is the status line, which has no key.
            while((strKey = conn.getHeaderFieldKey(i)) != null){
                GlobalLogger.log(i+": "+strKey + ": " + conn.getHeaderField(i));
                i++;
            }
            GlobalLogger.log("File size: "+conn.getContentLength());
            DownloadStream d = new DownloadStream();
            // Is -1 when the server sends no length; callers pass it on as the size of the
            // progress bar.
            d.size = conn.getContentLength();
            d.is = conn.getInputStream();

	    return d;
        } else {
                GlobalLogger.log("Invalid response code: "+conn.getResponseCode());
                throw new Exception("Can't connect to "+url);
        }
    }
    }

    /**
     * Возвращает массив байт
     * @param url ссылка
     * @return банные запрашиваемые.
     * @throws Exception 
     */
    public static byte[] downloadFileBytes(String url) throws Exception {
	return readDownloadStream(downloadFile(url));
    }

    /**
     * Reads in chunks until read returns 0 or less and closes the stream on exit; an interrupt
     * between chunks throws IntException so that cancelling stops the read.
     */
    public static byte[] readDownloadStream(DownloadStream ds) throws Exception{
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (InputStream is = ds.getIs()) {
            byte[] data = new byte[4096];

            int count = is.read(data);
            while(count > 0){
                if(Thread.interrupted()) throw new IntException("Stopped");
                baos.write(data, 0, count);
                count = is.read(data);
            }
        }
	return baos.toByteArray();
    }

    private static Proxy proxy;

    /**
     * Does nothing when app is an Application or when a proxy is already known; a DIRECT result
     * has no address, so no system properties are set for it.
     */
    private static void detectProxy(String url){
	if(app instanceof Application) return;
	if(proxy != null) return;
	proxy = getProxy(url);
	if(proxy == null || proxy.address() == null) return;
	InetSocketAddress addr = (InetSocketAddress) proxy.address();
	GlobalLogger.log("detect proxy."+addr.getHostString()+":"+addr.getPort());
	for(String s : new String[]{"http", "https"}) {
	    System.setProperty(s+".proxyHost", addr.getHostString());
	    System.setProperty(s+".proxyPort", Integer.toString(addr.getPort()));
	}
    }

  /**
   * Turns on system proxies before asking the default selector for this URL, and uses only the
   * first candidate, which may be DIRECT with a null address; it returns null for an empty list or
   * on any error.
   */
  private static Proxy getProxy(String url) {
    try {
      System.setProperty("java.net.useSystemProxies", "true");
      List<Proxy> proxyList = ProxySelector.getDefault().select(new URI(url));
      Iterator<Proxy> iterator = proxyList.iterator();
      if (!iterator.hasNext()) {
	return null;
      }
	  Proxy proxyCandidate = iterator.next();
      GlobalLogger.log("proxy type : " + proxyCandidate.type());
      InetSocketAddress addr = (InetSocketAddress) proxyCandidate.address();
      if(addr == null){
	GlobalLogger.log("No Proxy");
      } else
      {
	GlobalLogger.log("proxy hostname : " + addr.getHostName());
	GlobalLogger.log("proxy port : " + addr.getPort());
      }
      return proxyCandidate;
    } catch (Exception e) {
      app.logStackTrace(e);
      return null;
    }
  }

  private static void processTrustAllIfNeeded(HttpURLConnection conn) {
    boolean trustAll = false;
    if(app.getParam("trustAll") != null &&  app.getParam("trustAll").equalsIgnoreCase("true")) trustAll = true;
    if(trustAll) GlobalLogger.log("trustAll enabled");

    if(trustAll && conn instanceof HttpsURLConnection) {
        ((HttpsURLConnection) conn).setSSLSocketFactory(TrustAllSslContext.get().getSocketFactory());
        HostnameVerifier allHostsValid = new HostnameVerifier() {
          @Override
          public boolean verify(String hostname, SSLSession session) {
            return true;
          }
        };

        ((HttpsURLConnection) conn).setHostnameVerifier(allHostsValid);
    }
  }
}
