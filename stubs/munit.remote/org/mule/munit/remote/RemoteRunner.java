package org.mule.munit.remote;

/**
 * Stand-in for the host's runner: it prints what the starter handed on, and runs no tests.
 */
public class RemoteRunner {

    /**
     * Prints the run configuration, then each boot-layer package that is open to the
     * layer's embedded runtime module but not to all, as {@code module/package}.
     */
    public static void mainStarter(String runConfiguration) {
        System.out.println(runConfiguration);
        Module runtime = RemoteRunner.class.getModule().getLayer()
                .findModule("org.mule.runtime.embedded.api").orElseThrow();
        ModuleLayer.boot().modules().forEach(module -> module.getPackages().stream()
                .filter(p -> module.isOpen(p, runtime) && !module.isOpen(p))
                .forEach(p -> System.out.println(module.getName() + "/" + p)));
    }
}
