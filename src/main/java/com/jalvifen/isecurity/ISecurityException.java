package com.jalvifen.isecurity;

/**
 * Base of every error the security server or this library reports.
 */
public class ISecurityException extends Exception {
    public ISecurityException(String msg) {
        super(msg);
    }
}
