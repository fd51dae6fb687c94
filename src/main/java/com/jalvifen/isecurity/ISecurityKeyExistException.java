/*
 * Expected by the tests when a PKCS#12 is imported under a label already used.
 */
package com.jalvifen.isecurity;

public class ISecurityKeyExistException extends ISecurityException {
    public ISecurityKeyExistException(String msg) {
        super(msg);
    }
}
