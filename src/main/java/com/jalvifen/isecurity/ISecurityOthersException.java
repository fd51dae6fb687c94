/*
 * Expected by the tests when RA database verification meets an unknown serial.
 */
package com.jalvifen.isecurity;

public class ISecurityOthersException extends ISecurityException {
    public ISecurityOthersException(String msg) {
        super(msg);
    }
}
