/*
 * Expected by the tests when a certificate is verified after online revocation.
 */
package com.jalvifen.isecurity;

public class ISecurityRevokedException extends ISecurityException {
    public ISecurityRevokedException(String msg) {
        super(msg);
    }
}
