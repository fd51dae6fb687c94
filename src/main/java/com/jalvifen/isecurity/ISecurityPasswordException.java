/*
 * Expected by the tests when a PKCS#12 is imported with a wrong password.
 */
package com.jalvifen.isecurity;

public class ISecurityPasswordException extends ISecurityException {
    public ISecurityPasswordException(String msg) {
        super(msg);
    }
}
