/*
 * Like its siblings, a checked ISecurityException that forwards only its message.
 */
package com.jalvifen.isecurity;

public class ISecurityNoPublicKeyException extends ISecurityException {
    public ISecurityNoPublicKeyException(String msg) {
        super(msg);
    }
}
