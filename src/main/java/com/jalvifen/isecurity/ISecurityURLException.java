/*
 * Expected by the tests when onLineGetCRL gets a null or unreachable URL.
 */
package com.jalvifen.isecurity;

public class ISecurityURLException extends ISecurityException {
    public ISecurityURLException(String msg) {
        super(msg);
    }
}
