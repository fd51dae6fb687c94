/*
 * Signs and verifies FEDI messages by sending requests to a remote security service over pooled
 * connections from ClientEnv. Each public sign overload funnels into sign with an opcode that
 * selects X509 or FEDI keys. Each public verify overload funnels into a protected worker, with a
 * flag saying whether the signer certificate status is also checked. The transaction id set
 * through setTransId is passed both to the service and to the transaction log. The two methods
 * ending in O first call parseSignedMessage, which stores signer serial, signed data and signature
 * in instance fields, so calls on one instance must not overlap.
 */
package com.jalvifen.isecurity;

import com.jalvifen.isecurity.client.ClientConnection;
import com.jalvifen.isecurity.client.ClientEnv;

import java.util.Date;

public class FEDIMessageSignatureProc {
	/**
	 * Filled by parseSignedMessage and read right afterwards by the O verification methods; stays
	 * null until a parse has run on this instance.
	 */
	private String dataToBeVerify = null;
	private byte[] signValue = null;
	private String signerCertSN = null;
        /**
         * Starts empty rather than null because the verify workers call trnsId.getBytes(); passing
         * null to setTransId would make those calls throw NullPointerException.
         */
        protected String trnsId = "";

	public void setTransId(String transId) {
		trnsId = transId;
	}

	/**
     * Function to generate fedi message signature by signer's x509 private key.<br>
     *
     * @param signerCert 簽署者憑證(pkcs12 file or x509 certificate)
     * @param fediMessage 欲簽署的電文內容
     * @return 已簽署的電文內容
	 * @throws ISecurityException
	 */
	public String signByX509Cert(String signerCert, byte[] fediMessage)
			throws ISecurityException {


		// Opcode 9005 is the value the logging branch in sign treats as X509 signing.
		return sign(9005, signerCert, fediMessage);
	}

	/**
     * Function to generate fedi message signature by signer's x509 private key.<br>
     *
     * @param signerCert 簽署者憑證(pkcs12 file or x509 certificate)
     * @param fediMessage 欲簽署的電文內容
     * @return 已簽署的電文內容
	 * @throws ISecurityException
	 */
	public String signByX509Cert(String signerCert, String fediMessage)
			throws ISecurityException {

		// String.getBytes uses the platform default charset, so the bytes actually signed depend
		// on the JVM encoding.
		return sign(9005, signerCert, fediMessage.getBytes());
	}


	/**
     * Function to generate fedi message signature by signer's fedi private key.<br>
     *
     * @param signerCert 簽署者憑證label
     * @param fediMessage 欲簽署的電文內容
     * @return 已簽署的電文內容
	 * @throws ISecurityException
	 */
	public String signByFEDICert(String signerCert, byte[] fediMessage)
			throws ISecurityException {


		// Any opcode other than 9005, such as this 9006, is logged through OprtTxLog.writeFEDI in
		// sign.
		return sign(9006, signerCert, fediMessage);
	}

	/**
     * Function to generate fedi message signature by signer's fedi private key.<br>
     *
     * @param signerCert 簽署者憑證
     * @param fediMessage 欲簽署的電文內容
     * @return 已簽署的電文內容
	 * @throws ISecurityException
	 */
	public String signByFEDICert(String signerCert, String fediMessage)
			throws ISecurityException {

		return sign(9006, signerCert, fediMessage.getBytes());
	}

	/**
	 * Sends the signer identifier and then the message as the first two parameters, and reads
	 * three results. Slot 1 is the signed message returned to the caller. Slot 2 is the raw
	 * signature, Base64-encoded only for the log. Slot 3 is the plain message, also used only for
	 * the log.
	 */
	private String sign(int signOpCode, String signerCert, byte[] fediMessage)
			throws ISecurityException {
		String signedMsg = null;
		String signedValue = null;
		String plainMsg = null;
		ClientConnection conn = null;
		try {
			// There is no injected connection here: every call takes its own from the fedisec
			// pool, and the finally block returns it even when execute throws.
			conn = ClientEnv.getConnection("fedisec");
			conn.clearParameters();
			conn.addBytes(signerCert.getBytes());
			conn.addBytes(fediMessage);
			conn.execute(signOpCode);
			signedMsg = new String(conn.getBytes(1));
			signedValue = Base64.encode(conn.getBytes(2));
			plainMsg = new String(conn.getBytes(3));
		}
		finally {
			ClientEnv.returnConnection("fedisec", conn);
		}

		// Logging happens after the connection has been returned, and only on success, since any
		// exception from the service leaves the method before this point.
		if(ClientEnv.isWriteTxLog) {
                    // 9005 = X509 signing, otherwise FEDI signing
                    if(signOpCode==9005)
                        OprtTxLog.write(plainMsg.getBytes(), signerCert, signedValue, true, "Sign",trnsId);
                    else
                        OprtTxLog.writeFEDI(plainMsg.getBytes(), signerCert, signedValue, true, "Sign",trnsId);

		}

		return signedMsg;
	}


	/**
	 * Function to verify data signed by signer's x509 private key(checkCACert function will also apply to the verification procedure)<br>
	 *
	 * @param fediMessage 欲驗證簽章內容.
      * @return true - 成功; false - 失敗
	 * @throws ISecurityException
	 */
	public boolean verifyByX509Cert(byte[] fediMessage) throws ISecurityException {
		// Defaults to also checking the signer certificate status; the NoCertVerify variants pass
		// false instead.
		return verifyByX509Cert(fediMessage, true);
	}

	public boolean verifyByX509Cert(String fediMessage)
			throws ISecurityException {
                    return verifyByX509Cert(fediMessage.getBytes(), true);
	}

	public boolean verifyByX509CertNoCertVerify(String fediMessage)
			throws ISecurityException {
                    return verifyByX509Cert(fediMessage.getBytes(), false);
	}
	public boolean verifyByX509CertNoCertVerify(byte[] fediMessage)
			throws ISecurityException {
                return verifyByX509Cert(fediMessage, false);
	}

	/**
	 * Sends five parameters: the message, the cert-check flag as "true" or "false", a fixed
	 * "true", a timestamp formatted by OprtTxLog.sdf, and the transaction id. Slot 1 of the reply
	 * is the signature verdict, slot 2 the certificate status code (read only when checking), slot
	 * 3 the Base64 signer certificate and slot 4 the raw signature.
	 */
	protected boolean verifyByX509Cert(byte[] fediMessage, boolean isVerifyCert)
			throws ISecurityException {
		ClientConnection fediSecConn = null;
		String signerCert = "";
                boolean isWriteLogBecauseOCSP = false;
                String signedValue = "";
		boolean verify = false;
                try {
                    fediSecConn = ClientEnv.getConnection("fedisec");
                    fediSecConn.clearParameters();
                    fediSecConn.addBytes(fediMessage);
                    fediSecConn.addBytes(new Boolean(isVerifyCert).toString().toLowerCase().getBytes());
                    fediSecConn.addBytes(new Boolean(true).toString().toLowerCase().getBytes());
                    fediSecConn.addBytes(OprtTxLog.sdf.format(new Date()).getBytes()); // 傳遞Timestamp參數
                    fediSecConn.addBytes(trnsId.getBytes());

                    fediSecConn.execute(9021);
                    // Any reply other than "true", case ignored, counts as a failed signature, and
                    // this by itself does not throw.
                    verify = "true".equalsIgnoreCase(new String(fediSecConn.getBytes(1)));
                    signerCert = new String(fediSecConn.getBytes(3));
                    signedValue = Base64.encode(fediSecConn.getBytes(4));
                    if(isVerifyCert) {
                        // A non-numeric status makes parseInt throw NumberFormatException, which
                        // the generic catch below rewraps as ISecurityException carrying only the
                        // message.
                        int verifyStatus = Integer.parseInt(new String(fediSecConn.getBytes(2)));
                        // The flag is set before the status check so that, if
                        // checkCertVerifyResult throws, the finally block still logs this
                        // partner-with-OCSP case. By then the catch has forced verify to false.
                        if(verifyStatus==FEDICertificateProc.CERT_IS_PARTNER_W_OCSP)
                            isWriteLogBecauseOCSP = true;
                        CertificateProc.checkCertVerifyResult(verifyStatus,Base64.decode(signerCert));
                    }
                }
                catch(ISecurityException ex) {
                    verify = false;
                    throw ex;
                }
                catch(Exception ex) {
                    verify = false;
                    throw new ISecurityException(ex.getMessage());
                }
		finally {
                    // Only status 4, partner with OCSP, triggers a log entry; other statuses and
                    // calls without certificate checking write nothing.
                    ClientEnv.returnConnection("fedisec", fediSecConn);
                    if(isWriteLogBecauseOCSP)
                        OprtTxLog.write(fediMessage, ((signerCert!=null)?signerCert:""),
                                        ((signedValue!=null)?signedValue:""),verify, "Verify",trnsId);
		}

		return verify;
	}

	/**
	 * Does the verification in several round trips. It parses the message, looks up the signer
	 * certificate by serial through CertificateDBProc, and then verifies the SHA1 signature
	 * through PKCS1SignatureProc, which shares the same cert connection.
	 */
	protected boolean verifyByX509CertO(String fediMessage, boolean isVerifyCert)
			throws ISecurityException {
		ClientConnection certConn = null;
		ClientConnection fediSecConn = null;
		String signerCert = null;
		boolean verify = false;
		try {
			certConn = ClientEnv.getConnection("cert");
			fediSecConn = ClientEnv.getConnection("fedisec");

			parseSignedMessage(fediSecConn, fediMessage);

			CertificateDBProc certdb = new CertificateDBProc();
			certdb.setCertConn(certConn);
			signerCert = certdb.getCertificateBySerial(signerCertSN)[0];

			PKCS1SignatureProc signProc = new PKCS1SignatureProc();
			signProc.setCertConn(certConn);
			// The finally block of this method writes its own log entry for every outcome, so the
			// inner processor is kept from logging the same verification twice.
			signProc.setWriteTxLog(false);	// no tx log
                        if (isVerifyCert)
                            verify = signProc.verify(signerCert, "SHA1", dataToBeVerify.getBytes(), signValue);
                        else
                            verify = signProc.verifyNoCertVerify(signerCert, "SHA1", dataToBeVerify.getBytes(), signValue);
		}
                catch(ISecurityException ex) {
                    verify = false;
                    throw ex;
                }
                catch(Exception ex) {
                    verify = false;
                    throw new ISecurityException(ex.getMessage());
                }
		finally {
			ClientEnv.returnConnection("cert", certConn);
			ClientEnv.returnConnection("fedisec", fediSecConn);
			// Unlike verifyByX509Cert, this path logs every call, whether the verification passed,
			// failed or threw.
			OprtTxLog.write(fediMessage.getBytes(), signerCert, Base64.encode(signValue), verify, "Verify",trnsId);
		}

		return verify;
	}

	/**
	 * Function to verify data signed by signer's fedi private key.<br>
	 *
	 * @param fediMessage 欲驗證的電文內容
	 * @return true - 成功; false - 失敗
	 * @throws ISecurityException
	 */
	public boolean verifyByFEDICert(byte[] fediMessage) throws ISecurityException {
		return verifyByFEDICert(fediMessage, true);
	}

	/**
	 * Function to verify data signed by signer's fedi private key.<br>
	 *
	 * @param fediMessage 欲驗證的電文內容
	 * @return true - 成功; false - 失敗
	 * @throws ISecurityException
	 */
	public boolean verifyByFEDICert(String fediMessage) throws ISecurityException {
		return verifyByFEDICert(fediMessage.getBytes(), true);
	}

	public boolean verifyByFEDICertNoCertVerify(String fediMessage) throws ISecurityException {
		return verifyByFEDICert(fediMessage.getBytes(), false);
	}
	
	public boolean verifyByFEDICertNoCertVerify(byte[] fediMessage) throws ISecurityException {
		return verifyByFEDICert(fediMessage, false);
	}


	/**
	 * Uses the same five-parameter request and four-slot reply as verifyByX509Cert, but with
	 * opcode 9022, and logs through OprtTxLog.writeFEDI.
	 */
	protected boolean verifyByFEDICert(byte[] fediMessage, boolean isVerifyCert) throws ISecurityException {
		ClientConnection fediSecConn = null;
		String signerCert = "";
                String signedValue = "";
		boolean verify = false;
                boolean isWriteLogBecauseOCSP = false;
                try {
                    fediSecConn = ClientEnv.getConnection("fedisec");
                    fediSecConn.clearParameters();
                    fediSecConn.addBytes(fediMessage);
                    fediSecConn.addBytes(new Boolean(isVerifyCert).toString().toLowerCase().getBytes());
                    fediSecConn.addBytes(new Boolean(true).toString().toLowerCase().getBytes());
                    fediSecConn.addBytes(OprtTxLog.sdf.format(new Date()).getBytes()); // 傳遞Timestamp參數
                    fediSecConn.addBytes(trnsId.getBytes());
                    fediSecConn.execute(9022);
                    verify = "true".equalsIgnoreCase(new String(fediSecConn.getBytes(1)));
                    signerCert = new String(fediSecConn.getBytes(3));
                    signedValue = Base64.encode(fediSecConn.getBytes(4));
                    if(isVerifyCert) {	// verify signer's certificate
                        int verifyStatus = Integer.parseInt(new String(fediSecConn.getBytes(2)));
                        if(verifyStatus==FEDICertificateProc.CERT_IS_PARTNER_W_OCSP)
                            isWriteLogBecauseOCSP = true;
                        CertificateProc.checkCertVerifyResult(verifyStatus,Base64.decode(signerCert));
                    }
                }
                catch(ISecurityException ex) {
                    verify = false;
                    throw ex;
                }
                catch(Exception ex) {
                    verify = false;
                    throw new ISecurityException(ex.getMessage());
                }
		finally {
                    ClientEnv.returnConnection("fedisec", fediSecConn);
                    if(isWriteLogBecauseOCSP) {
                        OprtTxLog.writeFEDI(((fediMessage!=null)?fediMessage:(new byte[]{})),signerCert,signedValue,verify, "Verify",trnsId);
                    }
                }

		return verify;
	}

	/**
	 * Parses the message, fetches the signer certificate by serial through FEDICertificateDBProc,
	 * then verifies the MD5 signature with opcode 9004 on the same fedisec connection.
	 * parseSignedMessage must run first, because it fills signerCertSN, dataToBeVerify and
	 * signValue.
	 */
	protected boolean verifyByFEDICertO(String fediMessage, boolean isVerifyCert) throws ISecurityException {
		ClientConnection certConn = null;
		ClientConnection fediSecConn = null;
		String signerCert = "";
		boolean verify = false;
		try {
			certConn = ClientEnv.getConnection("cert");
			fediSecConn = ClientEnv.getConnection("fedisec");

			parseSignedMessage(fediSecConn, fediMessage);

			FEDICertificateDBProc certdb = new FEDICertificateDBProc();
			certdb.setCertConn(certConn);
			signerCert = certdb.getCertBySerial(signerCertSN);

			// parseSignedMessage left its own request parameters on this connection, so they are
			// cleared before the 9004 request is built.
			fediSecConn.clearParameters();
			fediSecConn.addBytes(signerCert.getBytes());
			fediSecConn.addBytes("MD5".getBytes());
			fediSecConn.addBytes(dataToBeVerify.getBytes());
			fediSecConn.addBytes(signValue);
			fediSecConn.execute(9004);
			verify = "true".equalsIgnoreCase(new String(fediSecConn.getBytes(1)));

                        if (isVerifyCert) {
                            FEDICertificateProc certProc = new FEDICertificateProc();
                            // Injecting certConn makes FEDICertificateProc reuse this connection
                            // and leaves returning it to the finally block here.
                            certProc.setCertConn(certConn);
                            // verifyCert either returns true or throws, and it is evaluated before
                            // verify, so the certificate is checked even when the signature
                            // already failed. When it passes, the result equals the signature
                            // verdict.
                            verify = certProc.verifyCert(Base64.decode(signerCert)) && verify;	// verify signer's certificate
                        }
		}
                catch(ISecurityException ex) {
                    verify = false;
                    throw ex;
                }
                catch(Exception ex) {
                    verify = false;
                    throw new ISecurityException(ex.getMessage());
                }
		finally {
			ClientEnv.returnConnection("cert", certConn);
			ClientEnv.returnConnection("fedisec", fediSecConn);
			OprtTxLog.writeFEDI(fediMessage.getBytes(), signerCert, Base64.encode(signValue), verify, "Verify",trnsId);
		}

		return verify;
	}

	/**
	 * Function to ask the Security module parse the signed message
	 * to get the signer's certificate serial number, the signed message
	 * (data to be verified) and the signed value (signature).
	 * The information above will be stored as the property of this object.
	 * Besides, the Java program won't need to parse the signed message.
	 *
	 * @param signedMessage 已簽署的電文內容
	 * @throws ISecurityException
	 */
	private void parseSignedMessage(ClientConnection fediSecConn,
			String signedMessage) throws ISecurityException {
		// Clearing first matters because a reused connection may still carry parameters from an
		// earlier request.
		fediSecConn.clearParameters();
		fediSecConn.addBytes(signedMessage.getBytes());
		fediSecConn.execute(9007);
		// These assignments overwrite any values from a previous parse on this instance.
		signerCertSN = new String(fediSecConn.getBytes(1));
		dataToBeVerify = new String(fediSecConn.getBytes(2));
		signValue = fediSecConn.getBytes(3);
	}
}
