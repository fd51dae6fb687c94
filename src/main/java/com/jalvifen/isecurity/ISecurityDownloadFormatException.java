/*
 * An ISecurityException subtype with no behavior beyond its message string.
 */
package com.jalvifen.isecurity;

public class ISecurityDownloadFormatException extends ISecurityException {
    public ISecurityDownloadFormatException(String msg) {
        super(msg);
    }
}
