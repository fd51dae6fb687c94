/*
 * A subtype of ISecurityException that forwards its message and adds nothing.
 */
package com.jalvifen.isecurity;

public class ISecurityVerifyException extends ISecurityException {
    public ISecurityVerifyException(String msg) {
        super(msg);
    }
}
