package org.mule.munit.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LayerStarterTest {

    /** The stand-in modules that the build compiles from stubs/. */
    private static final String STUBS = "target/stubs";

    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeEach
    void capture() {
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void restore() {
        System.setOut(stdout);
        System.setErr(stderr);
    }

    private List<String> run(String... args) throws Exception {
        LayerStarter.main(args);
        return out.toString().lines().collect(Collectors.toList());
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
        assertEquals("second", run("-run_configuration", "first", "-module_path", STUBS, "-run_configuration", "second").get(0));
    }

    @Test
    void doesNothingWithoutAModulePath() throws Exception {
        assertEquals(List.of(), run("-run_configuration", "suite=a.xml"));
    }
}
