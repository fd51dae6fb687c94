/*
 * Expected by the tests when a required argument is null or empty.
 */
package com.jalvifen.isecurity;

public class ISecurityDataNotFoundException extends ISecurityException {
    public ISecurityDataNotFoundException(String msg) {
        super(msg);
    }
}
