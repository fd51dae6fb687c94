/*
 * Expected by the tests when a certificate's signature fails against its named CA.
 */
package com.jalvifen.isecurity;

public class ISecurityIssuerVerifyException extends ISecurityException {
    public ISecurityIssuerVerifyException(String msg) {
        super(msg);
    }
}
