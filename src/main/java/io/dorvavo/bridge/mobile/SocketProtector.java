package io.dorvavo.bridge.mobile;

/**
 * This is a dummy Java interface placed here to teach gobind that this is a
 * Java type.
 */
public interface SocketProtector {
    /**
     * No exception is declared, so the boolean is the only way to report a result.
     */
    boolean protect(long fd);
}
