/*
 * Carries only a message; callers tell it apart from its siblings by class.
 */
package com.jalvifen.isecurity;

public class ISecurityKeyLengthException extends ISecurityException {
    public ISecurityKeyLengthException(String msg) {
        super(msg);
    }
}
