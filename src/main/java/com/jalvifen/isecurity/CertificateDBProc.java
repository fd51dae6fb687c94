package com.jalvifen.isecurity;

import com.jalvifen.isecurity.client.ClientConnection;
import com.jalvifen.isecurity.client.ClientEnv;

/**
 * The certificates that the cert server holds, found by issuer and serial number.
 */
public class CertificateDBProc {
	/**
	 * When set, every call uses this connection and never returns it to the pool; when null,
	 * each call borrows a "cert" connection and returns it in its finally block.
	 */
	protected ClientConnection certConn = null;

	protected void setCertConn(ClientConnection conn) {
		certConn = conn;
	}

	/**
	 * 取得發證單位 issuer、序號 serial 之憑證(Base64)
	 */
	public String getCertificateBySerial(X500NameStruct issuer, String serial) throws ISecurityException {
		return execute(4001, new byte[][] {issuer.getBytes(), serial.getBytes()})[0];
	}

	/**
	 * 取得序號 serial 之所有憑證(Base64)
	 */
	public String[] getCertificateBySerial(String serial) throws ISecurityException {
		return execute(4002, new byte[][] {serial.getBytes()});
	}

	/**
	 * 刪除發證單位 issuer、序號 serial 之憑證
	 */
	public void removeCertificateBySerial(X500NameStruct issuer, String serial) throws ISecurityException {
		execute(4003, new byte[][] {issuer.getBytes(), serial.getBytes()});
	}

	/**
	 * 取得發證單位 issuer 之展延憑證表單字串
	 */
	public String getCARenewString(X500NameStruct issuer) throws ISecurityException {
		return execute(4004, new byte[][] {issuer.getBytes()})[0];
	}

	private String[] execute(int action, byte[][] parms) throws ISecurityException {
		ClientConnection conn = null;
		try {
			if (certConn != null) {
				conn = certConn;
			}
			else {
				conn = ClientEnv.getConnection("cert");
			}
			conn.clearParameters();
			for (int i = 0; i < parms.length; i++) {
				conn.addBytes(parms[i]);
			}
			conn.execute(action);
			String[] results = new String[conn.getResultCount()];
			for (int i = 0; i < results.length; i++) {
				results[i] = new String(conn.getBytes(i + 1));
			}
			return results;
		}
		finally {
			if (certConn == null) {
				ClientEnv.returnConnection("cert", conn);
			}
		}
	}
}
