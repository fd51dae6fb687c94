/*
 * Produces and checks PKCS#1 signatures. It sends the signer certificate, the digest name and the
 * data to the "sec" server connection as ordered byte parameters and reads the first result back.
 * Both sign and the private verify borrow a connection from ClientEnv and return it in a finally
 * block, so the connection is released even when the server call fails. Verification can go on to
 * check the signer certificate through CertificateProc with the certConn field. When writeTxLog is
 * set, each operation is written to the transaction log, tagged with trnsId.
 */
package com.jalvifen.isecurity;

import com.jalvifen.isecurity.client.ClientConnection;
import com.jalvifen.isecurity.client.ClientEnv;

/**
 * PKCS1 Signature Procedure<br>
 * 一般加解簽服務多以檔案資料型態為主，但本服務的資料為byte array陣列資料，其格式須為檔案型態，但內容即為本服務之資料<br>
 */
public class PKCS1SignatureProc {
    protected String trnsId = "";
    protected boolean writeTxLog = true; //log default yes
    /**
     * Connection passed to CertificateProc when the signer certificate is checked; it stays null
     * unless setCertConn is called first.
     */
    protected ClientConnection certConn = null;

    protected void setCertConn(ClientConnection conn)
    {
        this.certConn = conn;
    }

    protected void setWriteTxLog(boolean writeTxLog)
    {
        this.writeTxLog = writeTxLog;
    }

    public void setTransId(String trnsId) {
        this.trnsId = trnsId;
    }

    /**
     * product PKCS1 signature 
     * @param signerCert signer's certificate
     * @param digestMethod digest method:SHA1, MD5
     * @param data data context
     * @return PKCS1 Signature
     */
    public byte[] sign(String signerCert, String digestMethod, byte[] data) throws ISecurityException {
        byte[] signature = null;
        ClientConnection conn = null;
        // Only SHA1 and MD5 are accepted, ignoring case; any other value, null included, is
        // rejected before a connection is borrowed.
        if (!"SHA1".equalsIgnoreCase(digestMethod) && !"MD5".equalsIgnoreCase(digestMethod)) {
           throw new ISecurityParameterException("digest method muse be 'SHA1' or 'MD5'");
        }
        try {
            conn = ClientEnv.getConnection("sec");
            // Parameter order is certificate, digest name, then data; operation 7001 reads them by
            // position.
            conn.clearParameters();
            conn.addBytes(signerCert.getBytes());
            conn.addBytes(digestMethod.getBytes());
            conn.addBytes(data);
            conn.execute(7001);
            signature = conn.getBytes(1);
        } finally {
            // If the server call throws, the connection is still returned, but no transaction log
            // is written, because logging comes after the try block.
            ClientEnv.returnConnection("sec", conn);
        }
        // Write transaction log
        if(writeTxLog)
            OprtTxLog.write(data, signerCert, Base64.encode(signature), true, "Sign", trnsId);

        return signature;
    }

    /**
     * verify PKCS1 signature 
     * @param signerCert signer's certificate
     * @param digestMethod digest method:SHA1, MD5
     * @param data data context
     * @param signature signature context
     */
    public boolean verify(String signerCert, String digestMethod, byte[] data, byte[] signature) throws ISecurityException
    {
        return verify( signerCert, digestMethod, data, signature, true);
    	
    }
    
    /**
     * verify PKCS1 signature , but not verify certificate
     * @param signerCert signer's certificate
     * @param digestMethod digest method:SHA1, MD5
     * @param data data context
     * @param signature signature context
     */
    public boolean verifyNoCertVerify(String signerCert, String digestMethod, byte[] data, byte[] signature) throws ISecurityException
    {
    	return verify( signerCert, digestMethod, data, signature, false);
    	
    }
    
    
    private boolean verify(String signerCert, String digestMethod, byte[] data, byte[] signature, boolean isVerifyCert) throws ISecurityException
    {
        boolean verify = false;
        ClientConnection conn = null;
        if (!"SHA1".equalsIgnoreCase(digestMethod) && !"MD5".equalsIgnoreCase(digestMethod)) {
            throw new ISecurityParameterException("digest method muse be 'SHA1' or 'MD5'");
        }
        try {
            conn = ClientEnv.getConnection("sec");
            conn.clearParameters();
            conn.addBytes(signerCert.getBytes());
            conn.addBytes(digestMethod.getBytes());
            conn.addBytes(data);
            conn.addBytes(signature);
            conn.execute(7002);
            // The server replies with the text "true" for a valid signature; any other reply is
            // raised at once, so the certificate check below runs only for a matching signature.
            verify = "true".equalsIgnoreCase(new String(conn.getBytes(1)));
            if (verify == false) {
                throw new ISecurityVerifyException("verify fail");
            }
            
            if (isVerifyCert)
            {
            	CertificateProc cert = new CertificateProc();
            	// With isVerifyCert true, the result is that of the check on the Base64-decoded
            	// certificate, so a matching signature with a rejected certificate returns false.
            	verify = cert.verifyCertificate(certConn, Base64.decode(signerCert));
            	
            }
            
        } catch (ISecurityException ex) {
            // Resetting the flag before rethrowing makes the log entry written in finally record a
            // failure.
            verify = false;
            throw ex;
        } catch (Exception ex) {
            verify = false;
            // Other exceptions are wrapped so that callers only see ISecurityException; only the
            // message is kept.
            throw new ISecurityException(ex.getMessage());
        } finally {
            ClientEnv.returnConnection("sec", conn);

            // Write transaction log
            if(writeTxLog)
                OprtTxLog.write(data, signerCert, Base64.encode(signature), verify, "Verify", trnsId);
        }
        return verify;
    }
}
