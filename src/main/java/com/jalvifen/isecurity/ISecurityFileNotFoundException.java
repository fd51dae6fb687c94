/*
 * Adds nothing to ISecurityException except a distinct type for catch clauses.
 */
package com.jalvifen.isecurity;

public class ISecurityFileNotFoundException extends ISecurityException {
    public ISecurityFileNotFoundException(String msg) {
        super(msg);
    }
}
