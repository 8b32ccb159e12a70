package kz.dorrelio.clientloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The native host's self-update, as its "start" command runs it. */
class SelfUpdateTaskTest {
    private final File update = new File("ClientLoader.jar.new");

    @BeforeEach
    void removeAnEarlierUpdate() {
        update.delete();
    }

    private static void selfUpdate(String url) throws Exception {
        new SelfUpdateTask(Child.host(Collections.singletonMap("selfupdate_url", url))).run();
    }

    @Test
    void aNewerBuildIsSavedAsAJarAndAnOlderOneIsNotFetched() throws Exception {
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        new JarOutputStream(jar, manifest).close();
        try (Served server = new Served(0).put("/new/buildnom", "12".getBytes()).put("/new/ClientLoader.jar", jar.toByteArray())
                .put("/same/buildnom", "11".getBytes()).put("/same/ClientLoader.jar", jar.toByteArray())) {
            selfUpdate(server.url() + "/same");
            assertFalse(update.exists());
            selfUpdate(server.url() + "/new");
            assertEquals(Arrays.asList("/same/buildnom", "/new/buildnom", "/new/ClientLoader.jar"), server.requests);
            try (JarFile saved = new JarFile(update)) {
                assertEquals("1.0", saved.getManifest().getMainAttributes().getValue("Manifest-Version"));
            }
        }
    }

    @Test
    void aDownloadThatIsNoJarLeavesNoFile() throws Exception {
        try (Served server = new Served(0).put("/bad/buildnom", "12".getBytes()).put("/bad/ClientLoader.jar", "not a jar".getBytes())) {
            selfUpdate(server.url() + "/bad");
            assertEquals(2, server.requests.size());
            assertFalse(update.exists());
        }
    }
}
