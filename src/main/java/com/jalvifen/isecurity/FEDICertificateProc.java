package com.jalvifen.isecurity;

import com.jalvifen.isecurity.client.ClientConnection;
import com.jalvifen.isecurity.client.ClientEnv;

public class FEDICertificateProc {
	static final int CERT_IS_CORRECT = 0;
	static final int CERT_IS_REVOKED = 1;
	static final int CERT_IS_UNKNOWN = 2;
	static final int CERT_IS_UNREGISTERED = 3;
	static final int CERT_IS_PARTNER_W_OCSP = 4;
	static final int CERT_IS_PARTNER_WO_OCSP = 5;
	static final int CERT_IS_INVALID = 6;
	static final int CERT_IS_IN_CRL = 7;
	static final int CERT_IS_SUSPEND = 8;	
	static final int CERT_IS_EXPIRED = 9;
	static final int CERT_IS_WO_ISSUER = 10;		// 無簽發單位憑證
	static final int CERT_IS_FAIL_IN_ISSUER_VERIFY = 11;	// 驗證簽發單位憑證有誤
	static final int CERT_IS_REGISTERED = 12;			// 已註冊

	static final String STATUS_VALID = "Valid";
	static final String STATUS_SUSPEND = "Suspend";
	static final String STATUS_REVOKED = "Revoked";

	protected ClientConnection certConn = null;

	protected void setCertConn(ClientConnection conn) {
		certConn = conn;
	}

        /**
	 * Function to verify if a certificate is valid (status is Valid).<br>
	 *
	 * @param certificate 憑證內容
	 * @return true - 成功; false - 失敗
	 * @throws ISecurityException
	 */
	public boolean verifyCert(byte[] certificate) 
            throws ISecurityException {			
		ClientConnection conn = null;
		try {
			if (certConn != null)
				conn = certConn;
			else
				conn = ClientEnv.getConnection("cert");
			conn.clearParameters();
			conn.addBytes(certificate);
			conn.execute(8003);
			int verifyStatus = (new Integer(new String(conn.getBytes(1))));
                        switch(verifyStatus) {
                            case CERT_IS_REVOKED:
                                throw new ISecurityRevokedException("憑證廢止");
                            case CERT_IS_UNKNOWN:
                                throw new ISecurityVerifyException("憑證狀態不明");
                            case CERT_IS_IN_CRL:
                                throw new ISecurityRevokedException("憑證廢止(CRL)");
                            case CERT_IS_UNREGISTERED:
                                throw new ISecurityNotRegisterException("憑證未登記");
                            case CERT_IS_INVALID:
                                throw new ISecurityVerifyException("憑證無效(錯誤)");
                            case CERT_IS_SUSPEND:
                                throw new ISecuritySuspendException("憑證暫禁");
                            case CERT_IS_EXPIRED:
                                throw new ISecurityExpiredException("憑證過期");
                            case CERT_IS_WO_ISSUER:
                                throw new ISecurityIssuerNotFoundException("憑證無簽發單位憑證");
                            case CERT_IS_FAIL_IN_ISSUER_VERIFY:
                                throw new ISecurityIssuerVerifyException("憑證鏈檢核有誤");
                        }
		}
                finally {
			if (certConn == null)
				ClientEnv.returnConnection("cert", conn);
		}
                return true;
	}

	/**
	 * Function to verify if a fedi certificate is a CA certificate.
	 * The check procedure is base on a known CA certificate public key.
	 *
	 * @param certificate 憑證內容
	 * @param caPrimaryPK CA certificate public key
	 * @param passPhrase CA certificate private key password
      * @return true - 成功; false - 失敗
	 * @throws ISecurityException
	 */
	public boolean verifyCACert(byte[] certificate, byte[] caPrimaryPK, String passPhrase)
			throws ISecurityException {
		boolean verify = false;
		ClientConnection conn = null;
		try {
			if (certConn != null)
				conn = certConn;
			else
				conn = ClientEnv.getConnection("cert");
			conn.clearParameters();
			conn.addBytes(certificate);
			conn.addBytes(caPrimaryPK);
			conn.addBytes(passPhrase.getBytes());
			conn.execute(8004);
			verify = "true".equalsIgnoreCase(new String(conn.getBytes(1)));
		}
		finally {
			if (certConn == null)
				ClientEnv.returnConnection("cert", conn);
		}

		return verify;
	}

	public boolean verifyCertFromCertChain(byte[] certificate)
			throws ISecurityException {
		boolean verify = false;
		ClientConnection conn = null;
		try {
			if (certConn != null)
				conn = certConn;
			else
				conn = ClientEnv.getConnection("cert");
			conn.clearParameters();
			conn.addBytes(certificate);
			conn.execute(8005);
			verify = "true".equalsIgnoreCase(new String(conn.getBytes(1)));
		}
		finally {
			if (certConn == null)
				ClientEnv.returnConnection("cert", conn);
		}

		return verify;
	}

	/**
	 * Function to check the status of a certificate in the RA database by its serial number.<br>
	 *
	 * @param serial 欲檢驗的憑證序號
	 * @return true - 成功(憑證有效)
	 * @throws ISecurityException
	 */
	public boolean verifyCertFromRADB(String serial) throws ISecurityException {
		ClientConnection conn = null;
		try {
			if (certConn != null)
				conn = certConn;
			else
				conn = ClientEnv.getConnection("cert");
			conn.clearParameters();
			conn.addBytes(serial.getBytes());
			conn.execute(8006);
			int rtrn = (new Integer(new String(conn.getBytes(1))));
                        if(rtrn==CERT_IS_REVOKED)
                            throw new ISecurityRevokedException("憑證廢止");
                        else if(rtrn==CERT_IS_UNREGISTERED)
                            throw new ISecurityOthersException("憑證未註冊");
                        else if(rtrn==CERT_IS_SUSPEND)
                            throw new ISecuritySuspendException("憑證暫禁");
                        else if(rtrn==CERT_IS_EXPIRED)
                            throw new ISecurityExpiredException("憑證過期");
		}
		finally {
			if (certConn == null)
				ClientEnv.returnConnection("cert", conn);
		}

		return true;
	}

        public boolean verifyCertFromCRL(String issuerSID2, String certSerialNumber) 
            throws ISecurityException {
		boolean verify = false;
		ClientConnection conn = null;
		try {
			if (certConn != null)
				conn = certConn;
			else
				conn = ClientEnv.getConnection("cert");
			conn.clearParameters();
			conn.addBytes(issuerSID2.getBytes());
			conn.addBytes(certSerialNumber.getBytes());
			conn.execute(8007);
			verify = "true".equalsIgnoreCase(new String(conn.getBytes(1)));
		}
		finally {
			if (certConn == null)
				ClientEnv.returnConnection("cert", conn);
		}

		return verify;
	}

	/**
	 * Function to verify if a fedi certificate and a key are match.
	 * @param certificate 憑證字串
	 * @param keyLabel 金鑰別名
    * @return true - 成功(憑證金鑰匹配); false - 失敗
	 * @throws ISecurityException
	 */
	public boolean verifyCertMatchKey(byte[] certificate, String keyLabel)
			throws ISecurityException {
		boolean verify = false;
		ClientConnection conn = null;
		try {
			if (certConn != null)
				conn = certConn;
			else
				conn = ClientEnv.getConnection("fedisec");
			conn.clearParameters();
			conn.addBytes(certificate);
			conn.addBytes(keyLabel.getBytes());
			conn.execute(9002);
			verify = "true".equalsIgnoreCase(new String(conn.getBytes(1)));
		}
		finally {
			if (certConn == null)
				ClientEnv.returnConnection("fedisec", conn);
		}

		return verify;
	}

	/**
	 * Function to create cert-signing-request for 單位憑證
	 * @param sid1 SID1
    * @param sid2 SID2
	 * @param pin PIN
    * @param keyLabel 金鑰別名
	 * @return Base64 encoded csr
	 * @throws ISecurityException
	 */
	public String getCSR(String sid1, String sid2, String pin, String keyLabel)
			throws ISecurityException {
		String csrB64 = null;
		ClientConnection conn = null;
		try {
			if (certConn != null)
				conn = certConn;
			else
				conn = ClientEnv.getConnection("fedisec");
			conn.clearParameters();
			conn.addBytes(sid1.getBytes());
			conn.addBytes(sid2.getBytes());
			conn.addBytes(pin.getBytes());
			conn.addBytes(keyLabel.getBytes());
			conn.execute(9001);
			csrB64 = new String(conn.getBytes(1));
		}
		finally {
			if (certConn == null)
				ClientEnv.returnConnection("fedisec", conn);
		}

		return csrB64;
	}

	/**
	 * Function to get CRL from remote file.
	 *
	 * @param crlURL: CRL URL
	 * @return CRL in byte array format
	 * @throws ISecurityException
	 */
	public byte[] onLineGetCRL(String crlURL) throws ISecurityException {
		byte[] crl = null;
		ClientConnection conn = null;
		try {
			if (certConn != null)
				conn = certConn;
			else
				conn = ClientEnv.getConnection("cert");
			conn.clearParameters();
			conn.addBytes(crlURL.getBytes());
			conn.execute(8002);
			crl = conn.getBytes(1);
		}
		finally {
			if (certConn == null)
				ClientEnv.returnConnection("cert", conn);
		}
		return crl;
	}
}
