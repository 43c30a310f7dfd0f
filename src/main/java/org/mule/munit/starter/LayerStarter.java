package org.mule.munit.starter;

import java.io.IOException;
import java.lang.module.Configuration;
import java.lang.module.ModuleFinder;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Bootstraps MUnit via a custom {@link ModuleLayer} built from a module path.
 *
 * <p>In short, the flow is as follows:</p>
 * <ol>
 *   <li>Build a module layer from the provided {@code -module_path}, with
 *       {@code munit.remote} as the root module.</li>
 *   <li>Open internal JDK packages to the embedded module (reflection).</li>
 *   <li>Invoke {@code RemoteRunner.mainStarter()} reflectively inside that layer.</li>
 * </ol>
 *
 * <p>Args:</p>
 * <ul>
 *   <li>{@code -module_path <dir>}</li>
 *   <li>{@code -run_configuration <config>}</li>
 * </ul>
 */
public class LayerStarter {

    public final static String MODULE_PATH = "module_path";

    public static void main(String[] args) throws ParseException, IOException, URISyntaxException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {

         // The bootstrap runs once for each -module_path flag. Without one, main returns having
         // done nothing.
         for (int i = 0; i < args.length; i++) {
             if (args[i].equals("-" + MODULE_PATH)) {
                 Path modulePath = Path.of(args[i + 1]);

                 ModuleFinder finder = ModuleFinder.of(modulePath);
                 ModuleLayer parent = ModuleLayer.boot();
                 // Resolution starts from munit.remote and also binds service providers found on
                 // the module path.
                 Configuration cf = parent.configuration().resolveAndBind(finder, ModuleFinder.of(), Set.of("munit.remote"));
                 ClassLoader scl = ClassLoader.getSystemClassLoader();
                 // Each module in the layer gets its own class loader, whose parent is the system
                 // class loader.
                 ModuleLayer layer = parent.defineModulesWithManyLoaders(cf, scl);

                 openToModule(layer, "org.mule.runtime.embedded.api", "java.base", Arrays.asList(
                         "java.lang", "java.lang.reflect", "java.lang.invoke",
                         "sun.security.provider", "java.nio", "jdk.internal",
                         "sun.nio.ch"));

                 openToModule(layer, "org.mule.runtime.embedded.api", "java.sql", Arrays.asList("java.sql"));
                 openToModule(layer, "org.mule.runtime.embedded.api", "java.naming", Arrays.asList("javax.naming"));

                 openToModule(layer, "org.mule.runtime.embedded.api", "java.management", Arrays.asList("sun.management"));
                 openToModule(layer, "org.mule.runtime.embedded.api", "jdk.management", Arrays.asList(
                         "com.sun.management.internal", "com.ibm.lang.management.internal"));

                 openToModule(layer, "org.bouncycastle.fips.core", "java.base", Arrays.asList(
                         "sun.security.provider", "sun.security.internal.spec"));

                 // The system loader cannot see layer modules, so the class is loaded through
                 // munit.remote's own loader.
                 Class<?> c = layer.findLoader("munit.remote").loadClass("org.mule.munit.remote.RemoteRunner");

                 // This stays empty when the flag is absent. If the flag repeats, the last value
                 // wins.
                 String runConfiguration = "";
                 for (int j = 0; j < args.length; j++) {
                     if (args[j].equals("-run_configuration")) {
                         runConfiguration = args[j + 1];
                     }
                 }

                 Method m = c.getDeclaredMethod("mainStarter", String.class);
                 // The receiver is null because mainStarter is static. Its exceptions arrive
                 // wrapped in InvocationTargetException.
                 m.invoke(null, runConfiguration);
             }
         }
    }

    /**
     * Opens packages of a module in the boot layer to a module
     * in the given layer. Does nothing if either module is missing.
     */
    public static void openToModule(final ModuleLayer layer,
                                    final String moduleName,
                                    final String bootModuleName,
                                    final List<String> packages) {
        try {
            final Optional<Module> optModule = layer.findModule(moduleName);
            optModule.ifPresent(module -> {
                final Optional<Module> optBootModule = ModuleLayer.boot().findModule(bootModuleName);
                optBootModule.ifPresent(bootModule -> {
                    // Finally, open the packages necessary
                    packages.forEach(p -> {
                        // addOpens throws if the boot module lacks the package or has not opened
                        // it to this caller. The catch then logs a warning, and the remaining
                        // packages in the list stay closed.
                        bootModule.addOpens(p, module);
                    });
                });
            });
        } catch (Exception e) {
            System.err.println("[LayerStarter] WARNING: " + e.getMessage());
        }
    }

}
