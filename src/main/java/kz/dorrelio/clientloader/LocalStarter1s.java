/*
 * Starts the loader in a mode where its parameters come from a JavaScript settings file downloaded
 * over HTTP. The script between two marker comments is evaluated in Nashorn with Java access
 * disabled, and selected loc_ variables are copied into params, which getParam serves. start loads
 * these settings, then runs PADoIt on a background thread that ends the process when done.
 * showDocument prints the port found in the final link to standard output and exits, so the caller
 * reads a port instead of a browser opening.
 */
package kz.dorrelio.clientloader;

import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.swing.JOptionPane;

import kz.dorrelio.clientloader.download.HttpClient;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

public class LocalStarter1s extends BaseLocalStartModule {
    /**
     * Filled by loadProperties; its keys are the script variable names without their loc_ prefix.
     */
    private Properties params = new Properties();
    private static String URL = "http://s.test/esscli_1s.js";
    /**
     * The marker must appear at least twice; only the text between its first and last occurrence
     * is evaluated.
     */
    private final static String PARSE_STR = "/**important_for_local_client**/";
    private final static int PARSE_STR_LEN = PARSE_STR.length();


    public LocalStarter1s() {
        super("esscli.log", false);
        initDefaultProps();
    }

    private void initDefaultProps() {
    }

    /**
     * Any download or parse failure shows an error dialog and exits with status 1, so execution
     * never goes on with incomplete params.
     */
    private void loadProperties() {
        String script = null;
        try {
            script = new String(HttpClient.downloadFileBytes(URL), "UTF-8");
        } catch (Exception ex) {
            GlobalLogger.log("ERROR: " + ex.getMessage());
            GlobalLogger.logStackTrace(ex);
            DialogUtils.showMessageDialog("Can't connect to " + URL, JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
        try {
            int startidx = script.indexOf(PARSE_STR);
            if (startidx < 0) throw new Exception("Importnant label not found");
            // With the marker at index 10 and again at 200, and a marker 32 characters long, the
            // substring runs from 42 to 200, leaving out both markers.
            int endidx = script.lastIndexOf(PARSE_STR);
            if (endidx < 0 || startidx == endidx) throw new Exception("Importnant label not found");
            startidx += PARSE_STR_LEN;
            // The appended lines copy entries of the script's parameters object into top-level
            // loc_ variables so that engine.get can read them back.
            String executableScript = script.substring(startidx, endidx)
                    + "\r\n var loc_url = parameters['url'];" +
                    "\r\n var loc_url0 = parameters['url0'];" +
                    "\r\n var loc_url1 = parameters['url1'];" +
                    "\r\n var loc_url2 = parameters['url2'];" +
                    "\r\n var loc_url3 = parameters['url3'];" +
                    "\r\n var loc_folder = parameters['folder'];" +
                    "\r\n var loc_f0_url = parameters['f0_url'];" +
                    "\r\n var loc_f1_url = parameters['f1_url'];" +
                    "\r\n var loc_f2_url = parameters['f2_url'];" +
                    "\r\n var loc_f3_url = parameters['f3_url'];" +
                    "\r\n var loc_f4_url = parameters['f4_url'];" +
                    "\r\n var loc_f5_url = parameters['f5_url'];" +
                    "\r\n var loc_proxy_port = parameters['proxy_port'];" +
                    "\r\n var loc_ess_arguments = parameters['ess_arguments'];" +
                    "\r\n var loc_jar_name = parameters['jar_name'];";
            // Every //LCL: prefix is removed, which uncomments those lines so the script supplies
            // uri; otherwise uri defaults to '/'.
            if (executableScript.contains("//LCL:var uri")) {
                executableScript = executableScript.replace("//LCL:", "");
            } else {
                executableScript = "var uri = '/';\r\n" + executableScript;
            }
            // Defined ahead of the script so references to navigator.appVersion resolve outside a
            // browser.
            executableScript = "var navigator = {appVersion : 'Win'};\r\n" + executableScript;
            // The script comes over plain http: it gets no access to Java classes.
            ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine("--no-java");
            engine.eval(executableScript);
            Properties props = new Properties();
            putInProps(engine, props, "loc_url");
            putInProps(engine, props, "loc_url0");
            putInProps(engine, props, "loc_url1");
            putInProps(engine, props, "loc_url2");
            putInProps(engine, props, "loc_url3");
            putInProps(engine, props, "loc_folder");
            putInProps(engine, props, "loc_f0_url");
            putInProps(engine, props, "loc_f1_url");
            putInProps(engine, props, "loc_f2_url");
            putInProps(engine, props, "loc_f3_url");
            putInProps(engine, props, "loc_f4_url");
            putInProps(engine, props, "loc_f5_url");
            putInProps(engine, props, "loc_proxy_port");
            putInProps(engine, props, "loc_ess_arguments");
            putInProps(engine, props, "loc_jar_name");
            params = props;
        } catch (Exception ex) {
            GlobalLogger.log("ERROR: " + ex.getMessage());
            GlobalLogger.logStackTrace(ex);
            DialogUtils.showMessageDialog("Error parsing settings, view log", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    /**
     * Only string values are copied, so undefined or non-string variables are skipped; the key
     * drops the four-character prefix, turning loc_proxy_port into proxy_port.
     */
    private static void putInProps(ScriptEngine engine, Properties props, String var) {
        Object o = engine.get(var);
        if (o instanceof String) props.put(var.substring(4), o);
    }

    /**
     * loadProperties runs first on the calling thread, so params is filled before the worker
     * thread starts PADoIt.
     */
    private void start() throws Exception {
        loadProperties();
        GlobalLogger.log(params);
        log("doIt");
        // The worker thread joins paThreads and calls stopPAThreads before anything else. It then
        // runs PADoIt and, after hiding the dialog and waiting 3 seconds, exits the process with
        // status 1.
        new Thread(paThreads, new Runnable() {
            public void run() {
                stopPAThreads();
                String buildno = "unknown";
                try {
                    // At most 64 bytes of the bundled buildno resource are read; a missing
                    // resource or an empty read ends in the catch and leaves "unknown".
                    byte[] b = new byte[64];
                    try (InputStream is = Application.class.getResourceAsStream("/kz/dorrelio/clientloader/buildno")) {
                        int c = is.read(b);
                        buildno = new String(b, 0, c);
                    }
                } catch (Throwable e) {
                    log("can't parse buildno");
                    GlobalLogger.logStackTrace(e);
                }
                log("APPLET_VERSION: " + buildno);
                AccessController.doPrivileged(new PADoIt(LocalStarter1s.this));
                try {
                    // A failure here, for example when dialog is null, is only logged, and the
                    // process still exits.
                    dialog.setVisible(false);
                    Thread.sleep(3000);
                } catch (Exception ignore) {
                    log("dialog == null");
                }
                System.exit(1);
            }
        }).start();
        log("doIt.exit()");
    }


    /**
     * Any exception from construction or start exits with status 1 without logging.
     */
    public static void main(String[] args) {
        try {
            LocalStarter1s starter = new LocalStarter1s();
            starter.start();
        } catch (Exception ex) {
            System.exit(1);
        }
    }

    @Override
    public String getParam(String name) {
        return params.getProperty(name);
    }

    @Override
    public String getLang() {
        return "ru";
    }

    @Override
    public void showDocument(URL url) {
        // Takes the digits between the first colon followed by digits and a slash; a link
        // containing :8080/ prints <port>8080</port> and exits with status 0.
        Pattern p = Pattern.compile("\\:(\\d+)/");
        Matcher m = p.matcher(url.toString());
        m.find();
        String port = m.group(1);
        int iPort = Integer.parseInt(port);
        System.out.println("<port>" + iPort + "</port>");
        System.exit(0);
    }

}
