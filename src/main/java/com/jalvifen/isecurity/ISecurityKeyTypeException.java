/*
 * A distinct ISecurityException subtype whose constructor only forwards the message.
 */
package com.jalvifen.isecurity;

public class ISecurityKeyTypeException extends ISecurityException {
    public ISecurityKeyTypeException(String msg) {
        super(msg);
    }
}
