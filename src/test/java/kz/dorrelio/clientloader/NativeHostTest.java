package kz.dorrelio.clientloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

/** The browser extension's native-messaging host, started as the browser starts it. */
class NativeHostTest {

    private static Child host(String name) throws Exception {
        return new Child(name, Collections.emptyList());
    }

    @Test
    void getVersionIsAnsweredInAFrameAfterAMessageThatFails() throws Exception {
        try (Child host = host("getVersion")) {
            host.send("{\"arg\":\"en\"}");
            host.send("{\"command\":\"getVersion\"}");
            assertEquals(JSONValue.parse("{\"command\":\"getVersion\",\"vers\":\"11\"}"),
                    JSONValue.parse(Child.frame(host.process.getInputStream())));
        }
    }

    @Test
    void setLangGivesDialogsInThatLanguage() throws Exception {
        try (Child host = host("setLang")) {
            host.send("{\"command\":\"setLang\",\"arg\":\"en\"}");
            host.send("{\"command\":\"start\",\"arg\":{\"url\":\"http://127.0.0.1:1\",\"folder\":\"lang\",\"ess_arguments\":\"\"}}");
            assertEquals("Unable to connect to: /p.props", host.dialog(20000));
        }
    }

    @Test
    void withoutPingTheHostExitsWithStatusOne() throws Exception {
        try (Child host = host("noPing")) {
            assertFalse(host.process.waitFor(25, TimeUnit.SECONDS));
            assertTrue(host.process.waitFor(15, TimeUnit.SECONDS));
            assertEquals(1, host.process.exitValue());
        }
    }

    @Test
    void startFallsBackToUrl1AndRefusesABadSignature() throws Exception {
        try (Served server = new Served(0).put("/p.props", Served.BAD_PROPS).put("/ESSClient.jar", new byte[1]);
                Child host = host("start")) {
            host.send("{\"command\":\"start\",\"arg\":{\"url\":\"http://127.0.0.1:1\",\"url1\":\"" + server.url()
                    + "\",\"folder\":\"f4\",\"ess_arguments\":\"browser.linux echo\"}}");
            assertEquals("java.lang.Exception: Bad Signature", host.dialog(20000));
            assertEquals(Collections.singletonList("/p.props"), server.requests);
            assertFalse(new File(host.dir, ".ess/f4/ESSClient.jar").exists());
        }
    }
}
