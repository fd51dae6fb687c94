/*
 * Expected by the tests when a certificate's validity period has already ended.
 */
package com.jalvifen.isecurity;

public class ISecurityExpiredException extends ISecurityException {
    public ISecurityExpiredException(String msg) {
        super(msg);
    }
}
