/**
 * Stand-in for the embedded runtime: an empty module, so that the layer holds a module of this name.
 */
module org.mule.runtime.embedded.api {
}
