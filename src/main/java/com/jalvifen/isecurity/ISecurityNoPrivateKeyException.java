/*
 * A message-only checked exception under ISecurityException, with no extra fields.
 */
package com.jalvifen.isecurity;

public class ISecurityNoPrivateKeyException extends ISecurityException {
    public ISecurityNoPrivateKeyException(String msg) {
        super(msg);
    }
}
