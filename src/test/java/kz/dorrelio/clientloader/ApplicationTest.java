package kz.dorrelio.clientloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletStub;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/** The applet, called as its page calls it, with its parameters from an AppletStub. */
class ApplicationTest {

    @Test
    void checkJavaVersionComparesFieldByField() {
        Application applet = new Application();
        String running = applet.getJavaVersion();
        assertTrue(applet.checkJavaVersion("1.7.0_40"));
        assertTrue(applet.checkJavaVersion(running));
        assertFalse(applet.checkJavaVersion("99.0"));
        assertTrue(applet.checkJavaVersion(null));
    }

    @Test
    void doItRunsTheFlowWithTheAppletsParameters() throws Exception {
        try (Served server = new Served(0).put("/p.props", Served.BAD_PROPS)) {
            Properties parameters = new Properties();
            parameters.setProperty("url", server.url());
            parameters.setProperty("folder", "a10");
            parameters.setProperty("ess_arguments", "");
            Application applet = new Application();
            applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppletStub.class },
                    (proxy, method, args) -> method.getName().equals("getParameter") ? parameters.getProperty((String) args[0]) : null));
            applet.init();
            applet.doIt("en");
            assertEquals("java.lang.Exception: Bad Signature", Ui.answer(JOptionPane.OK_OPTION));
            assertEquals(Arrays.asList("/p.props"), server.requests);
            assertEquals("Cancel", ApplicationProps.getResource("button.cancel"));
        }
    }
}
