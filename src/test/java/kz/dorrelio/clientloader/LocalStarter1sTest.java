package kz.dorrelio.clientloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** mode=local1s: settings from the page script at http://s.test/esscli_1s.js, s.test pointed here by a hosts file. */
class LocalStarter1sTest {
    private static final String MARK = "/**important_for_local_client**/";

    private static Child local1s(String name) throws Exception {
        File hosts = new File(name + ".hosts").getAbsoluteFile();
        Files.write(hosts.toPath(), "127.0.0.1 s.test\n".getBytes());
        return new Child(name, Collections.singletonList("-Djdk.net.hosts.file=" + hosts), "mode=local1s");
    }

    @Test
    void theMarkedBlockGivesTheStartsParameters() throws Exception {
        try (Served update = new Served(0).put("/p.props", Served.BAD_PROPS)) {
            String script = "var page = 1;\n" + MARK + "\nvar parameters = {};\nparameters['url'] = '" + update.url()
                    + "';\nparameters['folder'] = 'f' + '9';\nparameters['ess_arguments'] = 'k v';\n" + MARK + "\npage = 2;\n";
            try (Served page = new Served(80).put("/esscli_1s.js", script.getBytes()); Child loader = local1s("local1s")) {
                assertEquals("java.lang.Exception: Bad Signature", loader.dialog(20000));
                assertTrue(loader.process.waitFor(20, TimeUnit.SECONDS));
                assertEquals(1, loader.process.exitValue());
                assertEquals(Arrays.asList("/p.props"), update.requests);
                String log = new String(Files.readAllBytes(new File(loader.dir, "esscli.log").toPath()));
                assertTrue(log.contains("essparams: k v folder.name \"f9\""), log);
                assertTrue(new File(loader.dir, ".ess/f9/loader.lock").exists());
            }
        }
    }

    @Test
    void aScriptWithoutMarkersOrThatReachesJavaIsRefused() throws Exception {
        String java = MARK + "var parameters = {url: 'http://127.0.0.1:1', folder: java.lang.System.getProperty('user.name')};" + MARK;
        for (String script : new String[] { "var parameters = {};", java }) {
            try (Served page = new Served(80).put("/esscli_1s.js", script.getBytes()); Child loader = local1s("local1sRefused")) {
                assertEquals("Error parsing settings, view log", loader.dialog(20000));
                assertTrue(loader.process.waitFor(20, TimeUnit.SECONDS));
                assertEquals(1, loader.process.exitValue());
            }
        }
    }
}
