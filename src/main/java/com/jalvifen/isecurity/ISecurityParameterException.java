/*
 * Expected by the tests when getCSR gets a key usage it rejects.
 */
package com.jalvifen.isecurity;

public class ISecurityParameterException extends ISecurityException {
    public ISecurityParameterException(String msg) {
        super(msg);
    }
}
