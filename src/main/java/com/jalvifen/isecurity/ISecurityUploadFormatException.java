/*
 * Message-only checked exception; a catch of ISecurityException also catches this one.
 */
package com.jalvifen.isecurity;

public class ISecurityUploadFormatException extends ISecurityException {
    public ISecurityUploadFormatException(String msg) {
        super(msg);
    }
}
