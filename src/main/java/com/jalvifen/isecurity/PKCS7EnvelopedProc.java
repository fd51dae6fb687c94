/*
 * Opens PKCS#7 enveloped data. It sends the Base64-decoded envelope and certificate to the "sec"
 * server as operation 1005 and turns the first result into a String using the platform charset.
 * The connection is returned in finally, even when the call fails.
 */
package com.jalvifen.isecurity;

import com.jalvifen.isecurity.client.ClientConnection;
import com.jalvifen.isecurity.client.ClientEnv;

/**
 * PKCS#7 Enveloped Data Processing Class<br>
 */
public class PKCS7EnvelopedProc {
    public String decodeEnvelopedData(String envelopedData, String encryptCert) throws ISecurityException
    {
    	String dataContent = null;
 
    	ClientConnection connSecServer = null;
        try {
            connSecServer = ClientEnv.getConnection("sec");
        	connSecServer.addBytes(Base64.decode(envelopedData));
        	connSecServer.addBytes(Base64.decode(encryptCert));
            connSecServer.execute(1005);
            
            dataContent = new String(connSecServer.getBytes(1));
            
        } finally {
            ClientEnv.returnConnection("sec", connSecServer);
        }
        
        return dataContent;
    }
}
