/*
 * Subclass of ISecurityException with only a message and no further state.
 */
package com.jalvifen.isecurity;

public class ISecurityReferenceValidException extends ISecurityException {
    public ISecurityReferenceValidException(String msg) {
        super(msg);
    }
}
