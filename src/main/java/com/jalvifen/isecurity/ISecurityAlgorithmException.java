/*
 * A checked ISecurityException subtype that only passes its message to the base.
 */
package com.jalvifen.isecurity;

public class ISecurityAlgorithmException extends ISecurityException {
    public ISecurityAlgorithmException(String msg) {
        super(msg);
    }
}
