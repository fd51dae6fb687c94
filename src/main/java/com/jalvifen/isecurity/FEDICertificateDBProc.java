package com.jalvifen.isecurity;

import com.jalvifen.isecurity.client.ClientConnection;
import com.jalvifen.isecurity.client.ClientEnv;

/**
 * 本 Class 是 FEDI Certificate 在 ISecurity Server 中所有 Cert, CRL, CA 之維護方法，亦包括
 * 存放於 ISecurity 上之相關資訊。 
 */
public class FEDICertificateDBProc {
	/**
	 * When set, the getAll methods, getCertBySerial, getCRLURL and updateCRL use this connection
	 * and never return it to the pool. The load methods ignore it. When null, each of those calls
	 * borrows a "cert" connection and returns it in its finally block.
	 */
	protected ClientConnection certConn = null;

	protected void setCertConn(ClientConnection conn) {
		certConn = conn;
	}


	/**
	 * 取得 ISecurity Server 中所有 Self Cert 之 Cert Info
	 * @return FEDI Cert Info Object Array
	 * @throws ISecurityException
	 */
    public FEDICertInfo[] getAllSelfCertInfos() throws ISecurityException {
    	FEDICertInfo[] certs = null;
    	ClientConnection conn = null;
   
    	try {
    		if(certConn != null ) {
    			conn = certConn;
    		}
    		else {
    			conn = ClientEnv.getConnection("cert");
    		}
    		conn.clearParameters();
    		conn.execute(8053); // Get All Self Certificate Infos
    		
    		// As in the other getAll methods, no results leaves certs null instead of an empty
    		// array. Slots are read from 1.
    		if(conn.getResultCount() > 0) {
    			certs = new FEDICertInfo[conn.getResultCount()];
    		}
        
    		for(int i=0; i<conn.getResultCount(); i++) {
    			certs[i] = FEDICertInfo.decode(conn.getBytes(i+1));
    		}
    	}
    	finally {
    		if(certConn == null) {
    			ClientEnv.returnConnection("cert", conn);
    		}
    	}
    	return certs;
    }

	/**
	 * 取得 ISecurity Server 中所有 Partner Cert 之 Cert Info
	 * @return FEDI Cert Info Object Array
	 * @throws ISecurityException
	 */
    public FEDICertInfo[] getAllPartnerCertInfos() throws ISecurityException {
    	FEDICertInfo[] certs = null;
    	ClientConnection conn = null;
   
    	try {
    		if(certConn != null ) {
    			conn = certConn;
    		}
    		else {
    			conn = ClientEnv.getConnection("cert");
    		}
    		conn.clearParameters();
    		conn.execute(8054); // Get All Partner Certificate Infos
    		
    		if(conn.getResultCount() > 0) {
    			certs = new FEDICertInfo[conn.getResultCount()];
    		}
        
    		for(int i=0; i<conn.getResultCount(); i++) {
    			certs[i] = FEDICertInfo.decode(conn.getBytes(i+1));
    		}
    	}
    	finally {
    		if(certConn == null) {
    			ClientEnv.returnConnection("cert", conn);
    		}
    	}
    	return certs;
    }

	/**
	 * 取得 ISecurity Server 中所有 CA Cert 之 Cert Info
	 * @return FEDI Cert Info Object Array
	 * @throws ISecurityException
	 */
    public FEDICertInfo[] getAllCACertInfos() throws ISecurityException {
    	FEDICertInfo[] certs = null;
    	ClientConnection conn = null;
   
    	try {
    		if(certConn != null ) {
    			conn = certConn;
    		}
    		else {
    			conn = ClientEnv.getConnection("cert");
    		}
    		conn.clearParameters();
    		conn.execute(8055); // Get All CA Certificate Infos
    		
    		if(conn.getResultCount() > 0) {
    			certs = new FEDICertInfo[conn.getResultCount()];
    		}
        
    		for(int i=0; i<conn.getResultCount(); i++) {
    			certs[i] = FEDICertInfo.decode(conn.getBytes(i+1));
    		}
    	}
    	finally {
    		if(certConn == null) {
    			ClientEnv.returnConnection("cert", conn);
    		}
    	}
    	return certs;
    }

	/**
	 * 取得 ISecurity Server 中，Serial Number 為 serial 之憑證(base64_x509_cert)
	 * @param serial Serial Number
	 * @return String(base64_x509_cert)
	 * @throws ISecurityException
	 */
    public String getCertBySerial(String serial) throws ISecurityException {
    	String certB64 = null;
    	ClientConnection conn = null;
   
    	try {
    		if(certConn != null ) {
    			conn = certConn;
    		}
    		else {
    			conn = ClientEnv.getConnection("cert");
    		}
    		conn.clearParameters();
    		// serial must not be null. Its default-charset bytes are the only parameter, and reply
    		// slot 1 is turned back into a String with the same charset.
    		conn.addBytes(serial.getBytes());
    		conn.execute(8052); // Get Certificate By Serial Number
    		certB64 = new String(conn.getBytes(1));
    	}
    	finally {
    		if(certConn == null) {
    			ClientEnv.returnConnection("cert", conn);
    		}
    	}
    	return certB64;
    }

	/**
	 * 取得 ISecurity Server 中，CA SID2 為 issuerSID2 之 CRL URL
	 * @param issuerSID2 CA Cert SID2
	 * @return String(CRL URL)
	 * @throws ISecurityException
	 */
    public String getCRLURL(String issuerSID2) throws ISecurityException {
    	String url = null;
    	ClientConnection conn = null;
   
    	try {
    		if(certConn != null ) {
    			conn = certConn;
    		}
    		else {
    			conn = ClientEnv.getConnection("cert");
    		}
    		conn.clearParameters();
    		// issuerSID2 must not be null. The URL comes back in reply slot 1.
    		conn.addBytes(issuerSID2.getBytes());
    		conn.execute(8056); // Get CRL URL
    		url = new String(conn.getBytes(1));
    	}
    	finally {
    		if(certConn == null) {
    			ClientEnv.returnConnection("cert", conn);
    		}
    	}
    	return url;
    }

    /**
     * 將 CA Cert 資料匯入至 ISecurity Server 中，匯入後 Certificate Type 即為 CA。
     * @param certificate CA Certificate(binary data)
     * @param caPrimaryPK CA Private Key 密文
     * @param passPhrase CA Private Key 之 Pass Phrase
     * @throws ISecurityException
     */
    public void loadCACertificate(byte[] certificate, byte[] caPrimaryPK, String passPhrase) throws ISecurityException {
		ClientConnection connCert = null;
		try {
			// This always takes its own pooled connection, even when certConn is set. Parameters
			// go in the order certificate, private key, pass phrase, and passPhrase must not be
			// null.
			connCert = ClientEnv.getConnection("cert");
			connCert.clearParameters();
			connCert.addBytes(certificate);   // CA Certificate
			connCert.addBytes(caPrimaryPK);
			connCert.addBytes(passPhrase.getBytes());
			connCert.execute(8059);
		}
		finally {
			ClientEnv.returnConnection("cert", connCert);
		}
    }
    
    /**
     * 將 Partner Cert 資料匯入至 ISecurity Server 中，匯入後 Certificate Type 即為 Partner。
     * @param certificate Partner Certificate(binary data)
     * @throws ISecurityException
     */
    public void loadPartnerCertificate(byte[] certificate) throws ISecurityException {
		ClientConnection connCert = null;
		try {
			// This always takes its own pooled connection and ignores certConn.
			connCert = ClientEnv.getConnection("cert");
			connCert.clearParameters();
			connCert.addBytes(certificate);
			connCert.execute(8061);
		} finally {
			ClientEnv.returnConnection("cert", connCert);
		}
    }

    /**
     * 將 Self Cert 資料匯入至 ISecurity Server 中，匯入後 Certificate Type 即為 Self。
     * 匯入前先經由 fedisec 連線確認憑證與 Key Label 所指之金鑰相符。
     * @param certificate base64_user_cert(binary data)
     * @param keyLabel Key Label(Alias)
     * @throws ISecurityException
     */
    public void loadSelfCertificate(byte[] certificate, String keyLabel) throws ISecurityException {
    	FEDICertificateProc fediCertProc = new FEDICertificateProc();
		ClientConnection connCert = null;
		ClientConnection connFEDISec = null;

		try {
			// The key match is checked over a "fedisec" connection before anything is sent on
			// "cert", so a certificate that does not match keyLabel is never stored.
			connFEDISec = ClientEnv.getConnection("fedisec");
			fediCertProc.setCertConn(connFEDISec);
			if(! fediCertProc.verifyCertMatchKey(certificate, keyLabel) ) {
				throw new ISecurityFormatException("憑證錯誤 !");
			}
			connCert = ClientEnv.getConnection("cert");
			connCert.clearParameters();
			connCert.addBytes(certificate);
			connCert.addBytes(keyLabel.getBytes());
			connCert.execute(8060);
		} finally {
			// Both pool connections are returned whether verification failed, the store threw, or
			// both calls succeeded.
			ClientEnv.returnConnection("fedisec", connFEDISec);
			ClientEnv.returnConnection("cert", connCert);
		}
    }
    
	/**
	 * 於 ISecurity Server 內，更新 CA SID2 為 issuerSID2 之 CRL
	 * @param issuerSID2 CA Cert SID2
	 * @param crl base64_x509_crl(binary data)
	 * @throws ISecurityException
	 */
    public void updateCRL(String issuerSID2, byte[] crl) throws ISecurityException {
    	ClientConnection conn = null;
   
    	try {
    		if(certConn != null ) {
    			conn = certConn;
    		}
    		else {
    			conn = ClientEnv.getConnection("cert");
    		}
    		conn.clearParameters();
    		// Parameter order is issuerSID2 and then the CRL bytes. issuerSID2 must not be null.
    		conn.addBytes(issuerSID2.getBytes());
    		conn.addBytes(crl);
    		conn.execute(8057); // Update CRL
    	}
    	finally {
    		if(certConn == null) {
    			ClientEnv.returnConnection("cert", conn);
    		}
    	}
    }
    
}
