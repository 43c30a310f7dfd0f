/**
 * Stand-in for the host module that the starter loads; not the real runner.
 */
module munit.remote {
    requires org.mule.runtime.embedded.api;
    exports org.mule.munit.remote;
}
