/*
 * Expected by the tests for a certificate whose issuing CA is unknown.
 */
package com.jalvifen.isecurity;

public class ISecurityIssuerNotFoundException extends ISecurityException {
    public ISecurityIssuerNotFoundException(String msg) {
        super(msg);
    }
}
