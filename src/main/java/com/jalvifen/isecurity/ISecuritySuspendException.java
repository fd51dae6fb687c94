/*
 * A checked ISecurityException subtype whose only content is the message it receives.
 */
package com.jalvifen.isecurity;

public class ISecuritySuspendException extends ISecurityException {
    public ISecuritySuspendException(String msg) {
        super(msg);
    }
}
