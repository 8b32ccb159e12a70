package kz.dorrelio.clientloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The client's command line and its arguments. */
class ApplicationPropsTest {

    private static String runCommand(String... params) {
        Properties props = new Properties();
        props.setProperty("url", "http://127.0.0.1:1");
        props.setProperty("folder", "rules");
        for (int i = 0; i < params.length; i += 2) props.setProperty(params[i], params[i + 1]);
        ApplicationProps.init(new kz.dorrelio.clientloader.tests.Test(props));
        return ApplicationProps.getRunCommand();
    }

    @Test
    void argSplitKeepsQuotedArguments() throws Exception {
        assertArrayEquals(new String[] { "a", "b c", "d", "e f" }, ApplicationProps.argSplit("a \"b c\"  d \"e f\""));
        assertThrows(Exception.class, () -> ApplicationProps.argSplit("a \"b c"));
    }

    @Test
    void parseCommandJoinsQuotesToTheirArgument() {
        assertArrayEquals(new String[] { "/j/bin/java", "-x", "-splash:s.jpg", "-jar", "E.jar", "41", "stub" },
                ApplicationProps.parseCommand("\"/j/bin/java\" -x -splash:\"s.jpg\" -jar \"E.jar\" 41 stub"));
    }

    @Test
    void runCommandStartsTheClientWithItsArgumentsInHex() throws Exception {
        String debug = "-Xdebug -agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=localhost:8000";
        String command = runCommand("ess_arguments", "browser.linux 'my browser'", "debug_java", debug, "splash_file_name", "logo-2.jpg");
        String hex = Encoders.encodeHex("browser.linux \"my browser\" folder.name \"rules\"".getBytes("UTF8"));
        assertEquals("\"" + ApplicationProps.getJavaHome() + "bin/java\" " + debug + " -Dfile.encoding=UTF-8 -Djava.net.preferIPv4Stack=true"
                + " -splash:\"logo-2.jpg\" -jar \"ESSClient.jar\" " + hex + " stub", command);
        Properties ess = ApplicationProps.getEssParams();
        assertEquals("my browser", ess.getProperty("browser.linux"));
        assertEquals("rules", ess.getProperty("folder.name"));
    }

    @Test
    void splashNameAndDebugJavaOutsideTheirPatternsAndPrefipv4AreHonoured() {
        String command = runCommand("ess_arguments", "prefipv4 '0'", "splash_file_name", "../x.jpg", "debug_java", "-Xdebug -javaagent:a.jar");
        assertTrue(command.contains(" -splash:\"splash.jpg\" -jar "), command);
        assertFalse(command.contains("preferIPv4Stack"), command);
        assertTrue(command.startsWith("\"" + ApplicationProps.getJavaHome() + "bin/java\" -Dfile.encoding=UTF-8 "), command);
    }
}
