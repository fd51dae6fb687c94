/*
 * Extends ISecurityException, not Error, and holds nothing but a message.
 */
package com.jalvifen.isecurity;

public class ISecurityMemoryException extends ISecurityException {
    public ISecurityMemoryException(String msg) {
        super(msg);
    }
}
