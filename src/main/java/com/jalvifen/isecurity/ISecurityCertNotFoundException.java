/*
 * Expected by the tests when no certificate matches the issuer and serial.
 */
package com.jalvifen.isecurity;

public class ISecurityCertNotFoundException extends ISecurityException {
    public ISecurityCertNotFoundException(String msg) {
        super(msg);
    }
}
