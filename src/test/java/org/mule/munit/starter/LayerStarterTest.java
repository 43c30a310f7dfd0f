/*
 * Tests run LayerStarter.main with flags and read the lines its loaded runner prints to a captured
 * stdout, or call openToModule on a layer resolved from STUBS and check which java.base packages
 * end up open to the runtime module and what reaches stderr. Each test's streams are swapped in
 * before it and put back after it.
 */
package org.mule.munit.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.module.Configuration;
import java.lang.module.ModuleFinder;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LayerStarterTest {

    /** The stand-in modules that the build compiles from stubs/. */
    private static final String STUBS = "target/stubs";
    private static final String RUNTIME = "org.mule.runtime.embedded.api";
    /**
     * java.base is the module whose packages the openToModule tests query with isOpen.
     */
    private static final Module JAVA_BASE = Object.class.getModule();

    /**
     * The real streams are kept so restore can put them back after each test.
     */
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeEach
    void capture() {
        // Autoflush makes each println land in the buffer before run or a test reads it.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void restore() {
        System.setOut(stdout);
        System.setErr(stderr);
    }

    /**
     * The first returned line is the run configuration; any later lines are module/package pairs
     * the runner found open to the runtime.
     */
    private List<String> run(String... args) throws Exception {
        LayerStarter.main(args);
        return out.toString().lines().collect(Collectors.toList());
    }

    /**
     * Each call resolves munit.remote and what it requires into a fresh layer above boot, so an
     * open made on one layer's module does not show in another test's layer.
     */
    private static ModuleLayer stubLayer() {
        Configuration cf = ModuleLayer.boot().configuration().resolve(
                ModuleFinder.of(Path.of(STUBS)), ModuleFinder.of(), Set.of("munit.remote"));
        return ModuleLayer.boot().defineModulesWithOneLoader(cf, ClassLoader.getSystemClassLoader());
    }

    @Test
    void startsTheRunnerWithItsRunConfiguration() throws Exception {
        assertEquals("suite=a.xml,b.xml", run("-module_path", STUBS, "-run_configuration", "suite=a.xml,b.xml").get(0));
    }

    @Test
    void handsOnAnEmptyRunConfigurationWithoutTheFlag() throws Exception {
        assertEquals("", run("-module_path", STUBS).get(0));
    }

    @Test
    void handsOnTheLastOfRepeatedRunConfigurations() throws Exception {
        // The later flag wins even with -module_path between the two.
        assertEquals("second", run("-run_configuration", "first", "-module_path", STUBS, "-run_configuration", "second").get(0));
    }

    @Test
    void doesNothingWithoutAModulePath() throws Exception {
        // No output at all means the runner was never started.
        assertEquals(List.of(), run("-run_configuration", "suite=a.xml"));
    }

    @Test
    void opensTheJdkPackagesToTheEmbeddedRuntime() throws Exception {
        assertTrue(run("-module_path", STUBS).containsAll(List.of(
                "java.base/java.lang", "java.sql/java.sql", "jdk.management/com.sun.management.internal")));
    }

    @Test
    void opensNothingToAModuleNotInTheLayer() {
        ModuleLayer layer = stubLayer();
        LayerStarter.openToModule(layer, "no.such.module", "java.base", List.of("java.lang"));
        assertFalse(JAVA_BASE.isOpen("java.lang", layer.findModule(RUNTIME).orElseThrow()));
        assertEquals("", err.toString());
    }

    @Test
    void warnsOnceAndStopsAtAPackageNotOpenToTheStarter() {
        ModuleLayer layer = stubLayer();
        Module runtime = layer.findModule(RUNTIME).orElseThrow();
        // java.util fails, so java.nio after it is never tried.
        LayerStarter.openToModule(layer, RUNTIME, "java.base", List.of("java.lang", "java.util", "java.nio"));
        assertTrue(JAVA_BASE.isOpen("java.lang", runtime));
        assertFalse(JAVA_BASE.isOpen("java.nio", runtime));
        List<String> warnings = err.toString().lines().collect(Collectors.toList());
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).startsWith("[LayerStarter] WARNING: java.util"));
    }
}
