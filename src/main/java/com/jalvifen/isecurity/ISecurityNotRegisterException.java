/*
 * Expected by the tests for a CA-signed, valid certificate never stored on the server.
 */
package com.jalvifen.isecurity;

public class ISecurityNotRegisterException extends ISecurityException {
    public ISecurityNotRegisterException(String msg) {
        super(msg);
    }
}
