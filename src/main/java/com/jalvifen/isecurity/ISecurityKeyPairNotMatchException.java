/*
 * Message-only ISecurityException subtype, kept apart by class from the other key errors.
 */
package com.jalvifen.isecurity;

public class ISecurityKeyPairNotMatchException extends ISecurityException {
    public ISecurityKeyPairNotMatchException(String msg) {
        super(msg);
    }
}
