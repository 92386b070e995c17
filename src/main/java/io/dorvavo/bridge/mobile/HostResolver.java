package io.dorvavo.bridge.mobile;

/**
 * This is a dummy Java interface placed here to teach gobind that this is a
 * Java type.
 */
public interface HostResolver {
    /**
     * Declared to throw, so a failed lookup is reported as an exception rather than a returned
     * value.
     */
    String lookup(String host) throws Exception;
}
