/*
 * A checked subtype of ISecurityException holding nothing beyond the message text.
 */
package com.jalvifen.isecurity;

public class ISecurityKeyNotFoundException extends ISecurityException {
    public ISecurityKeyNotFoundException(String msg) {
        super(msg);
    }
}
