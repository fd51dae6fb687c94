/*
 * A checked ISecurityException subtype; its constructor simply hands the message upward.
 */
package com.jalvifen.isecurity;

public class ISecurityOperationException extends ISecurityException {
    public ISecurityOperationException(String msg) {
        super(msg);
    }
}
