/*
 * Des.encrypt wraps any cipher or key failure in this, keeping the cause's text.
 */
package com.jalvifen.isecurity;

public class ISecurityCryptoException extends ISecurityException {
    public ISecurityCryptoException(String msg) {
        super(msg);
    }
}
