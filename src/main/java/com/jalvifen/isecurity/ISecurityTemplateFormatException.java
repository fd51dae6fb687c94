/*
 * Holds only a message, which it passes straight to the ISecurityException constructor.
 */
package com.jalvifen.isecurity;

public class ISecurityTemplateFormatException extends ISecurityException {
    public ISecurityTemplateFormatException(String msg) {
        super(msg);
    }
}
