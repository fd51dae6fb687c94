/*
 * A message-only subtype of ISecurityException, distinguishable only by its class.
 */
package com.jalvifen.isecurity;

public class ISecurityInputFormatException extends ISecurityException {
    public ISecurityInputFormatException(String msg) {
        super(msg);
    }
}
