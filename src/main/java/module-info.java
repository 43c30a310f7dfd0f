/**
 * Declares the starter module's dependencies: the Java SE platform, jdk.unsupported, logging
 * libraries and the Disruptor.
 */
module munit.starter {
    requires jdk.unsupported;
    requires java.se;
    requires java.base;
    requires org.apache.logging.log4j;
    requires org.apache.log4j;
    requires org.slf4j;
    requires org.apache.logging.log4j.core;
    requires com.lmax.disruptor;
}
