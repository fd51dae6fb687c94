/*
 * Thrown by CertInfo and X500NameStruct when their input cannot be parsed.
 */
package com.jalvifen.isecurity;

public class ISecurityFormatException extends ISecurityException {
    public ISecurityFormatException(String msg) {
        super(msg);
    }
}
