/*
 * Exercises PatchProcessor end to end, by running the example ApplyPatch program in a child JVM
 * from a temporary application folder, and in process through processor() and
 * checkPatchPreconditions. The application folder holds launcher/conf/wrapper.conf, lib/core.jar
 * and update/patch.jar, a signed jar that modifies lib/core.jar and carries its own wrapper.conf
 * stating the app, versions, Java and OS it fits. An applied patch ends the child JVM with exit
 * code 100, while a refused one exits 0 and leaves the application's wrapper.conf untouched.
 */
package de.callalor.application.update.applicationpart;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.callalor.application.update.api.PatchJars;
import de.callalor.application.update.api.wrapperconf.OsType;
import de.callalor.application.update.applicationpart.exception.PatchException;
import de.callalor.application.update.applicationpart.patchinfo.PatchInfo;
import de.callalor.application.update.applicationpart.patchinfo.PatchInfoBuilder;
import de.callalor.application.update.applicationpart.patchinfo.Version;

import java.io.File;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchProcessorTest {

    /**
     * Its java command is what the applied patch's wrapper.conf must end up with in place of
     * patch/bin/java.
     */
    private static final String APP_WRAPPER_CONF = "# application\nwrapper.java.command=java/app/bin/java\n";

    @TempDir
    static File keys;
    private static List<X509Certificate> trustedRootCAs;

    @TempDir
    File app;

    @BeforeAll
    static void createKeys() throws Exception {
        trustedRootCAs = Collections.singletonList(PatchJars.rootCA(keys, "trusted"));
        PatchJars.rootCA(keys, "untrusted");
    }

    /**
     * Makes the application folder: its wrapper.conf, lib/core.jar and update/patch.jar, which
     * modifies lib/core.jar, signed by the given key.
     */
    private File createApplication(String alias, String patchWrapperConf) throws Exception {
        File wrapperConf = new File(app, "launcher/conf/wrapper.conf");
        FileUtils.writeStringToFile(wrapperConf, APP_WRAPPER_CONF, UTF_8);
        FileUtils.writeStringToFile(new File(app, "lib/core.jar"), "old", UTF_8);
        new File(app, "update").mkdir();
        // The patch jar is rewritten and re-signed on each call, so a second call in one test
        // replaces the first patch with one signed by another key.
        PatchJars.sign(PatchJars.jar(new File(app, "update/patch.jar"), "META-INF/diff", "MODIFY\tFILE\tlib/core.jar\n",
                "META-INF/wrapper.conf", patchWrapperConf, "dist/lib/core.jar", "new"), keys, alias);
        return wrapperConf;
    }

    /**
     * Starts the README's example application from the application folder in a child JVM.
     */
    private int startApplication(String... prefix) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(prefix));
        // Runs the example source file with the java launcher on this test's class path, so that
        // it finds PatchProcessor; any prefix wraps the whole command.
        command.addAll(Arrays.asList(PatchJars.jdkTool("java"), "-cp", System.getProperty("java.class.path"),
                new File("example/ApplyPatch.java").getAbsolutePath(), new File(keys, "trusted.cer").getPath(),
                "update", "patch.jar", "my.app", "1.0"));
        return PatchJars.run(app, command.toArray(new String[0]));
    }

    private PatchProcessor processor() throws Exception {
        // Same settings as the example, plus version values of 1.0, an empty add-on map and the
        // folder holding the application's wrapper.conf.
        return new PatchProcessor(new File(app, "update"), "patch.jar", trustedRootCAs, "my.app", "1.0", "1.0", "1.0",
                new HashMap<String, String>(), new File(app, "launcher/conf").getPath());
    }

    private static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, UTF_8);
    }

    @Test
    void appliesFittingPatchAndExitsWith100() throws Exception {
        File wrapperConf = createApplication("trusted", PatchJars.PATCH_WRAPPER_CONF);

        // Exit code 100 marks an applied patch: wrapper.conf is now the patch's one, with its java
        // command replaced by the application's, and the application's own is kept as
        // wrapper.conf_app.
        assertEquals(100, startApplication());
        assertEquals(PatchJars.PATCH_WRAPPER_CONF.replace("patch/bin/java", "java/app/bin/java"), read(wrapperConf));
        assertEquals(APP_WRAPPER_CONF, read(new File(app, "launcher/conf/wrapper.conf_app")));
    }

    @Test
    void refusesPatchWhoseFolderIsNotWritable() throws Exception {
        File wrapperConf = createApplication("trusted", PatchJars.PATCH_WRAPPER_CONF);
        // A read-only lib folder must refuse the patch before anything changes, so the example
        // exits 0 and wrapper.conf stays as it was.
        new File(app, "lib").setWritable(false);
        // root passes every permission check unless it gives up overriding file permissions
        String[] asOwner = "root".equals(System.getProperty("user.name")) ? new String[] {"setpriv",
                "--bounding-set=-dac_override,-dac_read_search", "--inh-caps=-dac_override,-dac_read_search"} : new String[0];

        assertEquals(0, startApplication(asOwner));
        assertEquals(APP_WRAPPER_CONF, read(wrapperConf));

        // a folder below that cannot be listed refuses the patch too
        new File(app, "lib").setWritable(true);
        File unreadable = new File(app, "lib/plugins");
        unreadable.mkdir();
        unreadable.setReadable(false);
        assertEquals(0, startApplication(asOwner));
        assertEquals(APP_WRAPPER_CONF, read(wrapperConf));
    }

    @Test
    void refusesPatchForAnotherAppOrFromUntrustedRoot() throws Exception {
        File wrapperConf = createApplication("trusted", PatchJars.PATCH_WRAPPER_CONF.replace("my.app", "other.app"));
        // A trusted patch for other.app is skipped without an exception and without touching
        // wrapper.conf, whereas one signed under the untrusted root throws PatchException.
        processor().execute();
        assertEquals(APP_WRAPPER_CONF, read(wrapperConf));

        createApplication("untrusted", PatchJars.PATCH_WRAPPER_CONF);
        assertThrows(PatchException.class, () -> processor().execute());
    }

    @Test
    void cleansUpAfterPatchRunButKeepsJavaInUse() throws Exception {
        File oldJava = new File(app, "java/old/bin/java");
        File update = new File(app, "update");
        // The communication file reports a successful run and the Java used before the patch, so
        // cleanup removes that Java, the work folder and the communication file.
        String communication = "patch.resultCode=SUCCESS\nold.java.path=" + oldJava.getAbsolutePath() + "\n";
        FileUtils.writeStringToFile(new File(app, "launcher/conf/wrapper.conf"), APP_WRAPPER_CONF, UTF_8);
        FileUtils.writeStringToFile(oldJava, "", UTF_8);
        FileUtils.writeStringToFile(new File(update, "work/patch.jar"), "applied", UTF_8);
        FileUtils.writeStringToFile(new File(update, ".communication"), communication, UTF_8);

        processor().execute();
        // Only java/old, two levels above the binary, is asserted gone, and the update folder
        // remains but is empty.
        assertFalse(new File(app, "java/old").exists());
        assertArrayEquals(new String[0], update.list());

        // While wrapper.conf still starts the old Java, cleanup must leave that Java in place.
        FileUtils.writeStringToFile(new File(app, "launcher/conf/wrapper.conf"), "wrapper.java.command=" + oldJava.getAbsolutePath(), UTF_8);
        FileUtils.writeStringToFile(oldJava, "", UTF_8);
        FileUtils.writeStringToFile(new File(update, ".communication"), communication, UTF_8);
        processor().execute();
        assertTrue(oldJava.exists());
    }

    /**
     * Builds a patch that the application processor accepts as is; each refused case below changes
     * one setting of it.
     */
    private static PatchInfoBuilder patch(String addonID) throws ParseException {
        return new PatchInfoBuilder().setPatchFile(new File("patch.jar")).setRequiredDisKSpace(1).setOSType(OsType.ALL)
                .setAppID("my.app").setAddonID(addonID).setMinAppVersion(new Version("1.0"))
                .setMinPatcherJavaVersion(new Version("1.8")).setPostPatchAppVersion(new Version("1.1"))
                .setMinAppJavaVersion(new Version("1.8")).setAddonApiVersion(new Version("1.0"))
                .setPostPatchAddonVersion(new Version("2.1"));
    }

    private static void assertRefused(PatchProcessor processor, PatchInfoBuilder... patches) throws Exception {
        for (PatchInfoBuilder patch : patches) {
            PatchInfo patchInfo = patch.build();
            assertThrows(PatchException.class, () -> processor.checkPatchPreconditions(patchInfo), patchInfo.toString());
        }
    }

    @Test
    void checksApplicationPatchPreconditions() throws Exception {
        FileUtils.writeStringToFile(new File(app, "launcher/conf/wrapper.conf"), APP_WRAPPER_CONF, UTF_8);
        PatchProcessor processor = processor();

        processor.checkPatchPreconditions(patch(null).build());
        // Refused cases: a patcher Java requirement of 99, another app, a minimum app version
        // above 1.0, another OS type, a post-patch version no newer than 1.0, an app Java
        // requirement of 99, and a new Java of version 1.7 below the 1.8 minimum.
        assertRefused(processor,
                patch(null).setMinPatcherJavaVersion(new Version("99")),
                patch(null).setAppID("other.app"),
                patch(null).setMinAppVersion(new Version("1.1")),
                patch(null).setOSType(OsType.WINDOWS_x86),
                patch(null).setPostPatchAppVersion(new Version("1.0")),
                patch(null).setMinAppJavaVersion(new Version("99")),
                patch(null).setNewJavaPath("java/app/bin/java").setPostPatchAppJavaVersion(new Version("1.7")));
    }

    @Test
    void checksAddOnPatchPreconditions() throws Exception {
        // This constructor gets no launcher/conf folder, and the add-on map marks my.addon as
        // installed at version 2.0.
        PatchProcessor processor = new PatchProcessor(new File(app, "update"), "patch.jar", trustedRootCAs, "my.app", "1.0",
                "1.0", "3.0", Collections.singletonMap("my.addon", "2.0"));

        // An installed add-on passes with config version 3.0, and an add-on absent from the map
        // passes without a post-patch add-on version; a raised API version, a post-patch version
        // equal to the installed 2.0 and a config version of 2.0 are refused.
        processor.checkPatchPreconditions(patch("my.addon").setAddonConfigVersion(new Version("3.0")).build());
        processor.checkPatchPreconditions(patch("new.addon").setPostPatchAddonVersion(null).build());
        assertRefused(processor,
                patch("my.addon").setAddonApiVersion(new Version("2.0")),
                patch("my.addon").setPostPatchAddonVersion(new Version("2.0")),
                patch("my.addon").setAddonConfigVersion(new Version("2.0")));
    }
}
