/*
 * A message-only ISecurityException subtype, kept apart by class from ISecurityVerifyException.
 */
package com.jalvifen.isecurity;

public class ISecuritySignatureValidException extends ISecurityException {
    public ISecuritySignatureValidException(String msg) {
        super(msg);
    }
}
