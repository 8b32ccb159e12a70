// Stand-in for the web page and the browser's Java plug-in: it plays the page's side of the applet
// (kz.dorrelio.clientloader.Application). Its AppletStub reads the key=value arguments as the
// applet's parameters; its AppletContext prints the link the loader would have the page show.
// Run: java -cp target/ClientLoader.jar examples/AppletPageExample.java [lang=ru] url=http://127.0.0.1:8000 folder=try ess_arguments="browser.linux echo"
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.Proxy;
import java.util.Properties;

import kz.dorrelio.clientloader.Application;

public class AppletPageExample {
    public static void main(String[] args) throws Exception {
        Properties parameters = new Properties();
        for (String pair : args) {
            parameters.setProperty(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        AppletContext context = (AppletContext) Proxy.newProxyInstance(AppletContext.class.getClassLoader(),
                new Class<?>[] { AppletContext.class }, (proxy, method, margs) -> {
                    if (method.getName().equals("showDocument")) System.out.println("showDocument: " + margs[0]);
                    return null;
                });
        AppletStub stub = (AppletStub) Proxy.newProxyInstance(AppletStub.class.getClassLoader(),
                new Class<?>[] { AppletStub.class }, (proxy, method, margs) -> {
                    switch (method.getName()) {
                        case "getParameter": return parameters.getProperty((String) margs[0]);
                        case "getAppletContext": return context;
                        case "isActive": return true;
                        default: return null;
                    }
                });
        Application applet = new Application();
        applet.setStub(stub);
        applet.init();
        applet.start();
        System.out.println("getJavaVersion: " + applet.getJavaVersion());
        System.out.println("checkJavaVersion(1.7): " + applet.checkJavaVersion("1.7"));
        applet.doIt(parameters.getProperty("lang", "ru"));
        // the page keeps no handle on doIt's worker: wait for the threads of its group, then close
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getThreadGroup() != null && t.getThreadGroup().getName().equals("paThreads")) t.join();
        }
        System.exit(0);
    }
}
