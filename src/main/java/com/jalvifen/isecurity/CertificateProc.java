/*
 * Wraps a remote security service for certificate work: Base64 encoding and decoding, status
 * checks against the registration DB, CRL and OCSP, CSR and renewal requests, online issue, revoke
 * and CRL download, and public key extraction. Almost every operation borrows a named connection
 * ("cert", "sec", "key" or "tcpip") from ClientEnv, clears and loads byte parameters with addBytes
 * in a fixed order, runs a numeric operation code, reads result slot 1 (or more) as bytes, and
 * returns the connection in a finally block. Numeric statuses from the server are turned into
 * typed ISecurityException subclasses using the CERT_IS_* constants. A connection supplied by a
 * caller is reused and left with the caller; a connection acquired inside a method is returned by
 * that method.
 */
package com.jalvifen.isecurity;

import com.jalvifen.isecurity.client.ClientConnection;
import com.jalvifen.isecurity.client.ClientEnv;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 *
 * This class handles client digital Certificate operation data.<br>
 * 
 */
public class CertificateProc {
    // Used for verify client certificate return check message
    static final int CERT_IS_CORRECT             = 0;
    /**
     * Codes 0 to 11 are the statuses the server sends back as decimal text in result slot 1. The
     * switches below map them to outcomes. Code 2 has no case of its own in those switches, so it
     * reaches their default branch; it is checked explicitly only after the OCSP exchange.
     */
    static final int CERT_IS_REVOKED             = 1;
    static final int CERT_IS_UNKNOWN             = 2;
    static final int CERT_IS_UNREGISTERED        = 3;
    static final int CERT_IS_PARTNER_W_OCSP      = 4;
    static final int CERT_IS_PARTNER_WO_OCSP     = 5;
    static final int CERT_IS_INVALID             = 6; // 原驗證憑證步驟有誤異常狀況
    static final int CERT_IS_IN_CRL              = 7; // 憑證在廢止清單中
    static final int CERT_IS_SUSPEND             = 8; // 憑證暫禁
    static final int CERT_IS_EXPIRED             = 9; // 憑證逾期時間
    static final int CERT_IS_WO_ISSUER           = 10; // 鏈錯誤 無此簽發單位憑證
    static final int CERT_IS_FAIL_IN_ISSUER_VERIFY= 11; // 鏈檢核有誤
    
    // Status Msg
    static final String STATUS_VALID    = "Valid";
    static final String STATUS_SUSPEND  = "Suspend";
    static final String STATUS_REVOKED  = "Revoked";

    /**
     * CheckCertVerifyResult
     * 
     * @param iCertVerifyResult
     * @param subjectCertificate
     * @throws com.jalvifen.isecurity.ISecurityException
     */
    protected static void checkCertVerifyResult(int iCertVerifyResult, byte[] subjectCertificate) throws ISecurityException {
        // Maps a status code obtained elsewhere. Codes 0 and 5 return normally, code 4 runs a full
        // OCSP check, and every other value throws. Code 2, for example, is not listed, so it
        // reaches the default branch.
        switch (iCertVerifyResult) {
          case CERT_IS_CORRECT:
            break;
          case CERT_IS_REVOKED:
            throw new ISecurityRevokedException("\u6191\u8b49\u5ee2\u6b62");
          case CERT_IS_UNREGISTERED:
            throw new ISecurityNotRegisterException("\u6191\u8b49\u672a\u767b\u8a18");
          case CERT_IS_PARTNER_W_OCSP:
            // With both connections null, verifyCertificateFromOCSP borrows its own "cert" and
            // "sec" connections and returns them itself.
            verifyCertificateFromOCSP(null, null, subjectCertificate);
            break;
          case CERT_IS_PARTNER_WO_OCSP:
            break;
          case CERT_IS_INVALID: // 原驗證憑證步驟有誤異常狀況
            throw new ISecurityVerifyException("\u6191\u8b49\u7121\u6548(\u932f\u8aa4)");
          case CERT_IS_IN_CRL:
            throw new ISecurityRevokedException("\u6191\u8b49\u5ee2\u6b62(CRL)"); 
          case CERT_IS_SUSPEND:
            throw new ISecuritySuspendException("\u6191\u8b49\u66ab\u7981");           
          case CERT_IS_EXPIRED:
            throw new ISecurityExpiredException("\u6191\u8b49\u904e\u671f");             
          case CERT_IS_WO_ISSUER:
            throw new ISecurityIssuerNotFoundException("\u6191\u8b49\u7121\u7c3d\u767c\u55ae\u4f4d\u6191\u8b49");
          case CERT_IS_FAIL_IN_ISSUER_VERIFY:             
            throw new ISecurityIssuerVerifyException("\u6191\u8b49\u93c8\u6aa2\u6838\u6709\u8aa4");
          default:
            throw new ISecurityVerifyException("\u6191\u8b49\u72c0\u614b\u4e0d\u660e");
        }
    }
    
    /**
     * 將憑證以Base64編碼
     * 
     * @param certificate
     * @return Base64編碼之憑證字串
     */
    public String encodeCertBase64(byte[] certificate) throws ISecurityException {
        // Null input is rejected here so that it is never handed to Base64.encode.
        if (certificate == null) {
                throw new ISecurityDataNotFoundException("certificate not set !");
        }

        try {
                // Any exception from the encoder is rewrapped as a format exception that keeps
                // only the message text, so the original exception type is not passed on.
                return Base64.encode(certificate);

        } catch (Exception e) {
                throw new ISecurityFormatException(e.getMessage());
        }
    }

    /**
     * 將ISecurity Base64憑證解碼
     * 
     * @param certBase64    : ISecurity Base64憑證（includes header and footer line）
     */
    public byte[] decodeCertBase64(String certBase64) throws ISecurityException {
        if (certBase64 == null) {
                throw new ISecurityDataNotFoundException("Base64 certificate not set !");
        }

        try {
                // A null string is rejected above. Any decoding failure becomes an
                // ISecurityFormatException that carries the decoder's message.
                return Base64.decode(certBase64);

        } catch (Exception e) {
                throw new ISecurityFormatException(e.getMessage());
        }
    }
        
    /**
     * 驗證使用者憑證的有效性（若驗證該使用者憑證失敗，則會拋出Exception）
     * 
     * @param subjectCertificate : 使用者憑證
     * @return T:Verify Success; F:Verify Fail
     **/
    public boolean verifyCertificate(byte[] subjectCertificate) throws ISecurityException {
        // Passes a null connection so that the overload borrows a "cert" connection and also
        // returns it.
        return verifyCertificate(null, subjectCertificate);
    }    
    
    /**
     * 驗證使用者憑證的有效性（若驗證該使用者憑證失敗，則會拋出Exception）
     * 
     * @param inConnCert : Cert 連結
     * @param subjectCertificate : 使用者憑證
     * @return T:Verify Success; F:Verify Fail
     **/
    protected boolean verifyCertificate(com.jalvifen.isecurity.client.ClientConnection inConnCert, byte[] subjectCertificate) throws ISecurityException {
        if (subjectCertificate == null) {
                throw new ISecurityDataNotFoundException("certificate not set !");
        }

        com.jalvifen.isecurity.client.ClientConnection connSecServer = null;
        com.jalvifen.isecurity.client.ClientConnection connCertServer = null;

        try {
            // A connection supplied by the caller is used as is. The finally block returns the
            // connection only when it was borrowed here.
            if (inConnCert == null) {
                connCertServer = com.jalvifen.isecurity.client.ClientEnv.getConnection("cert");
            } else {
                connCertServer = inConnCert;
            }

            // Parameters are cleared first because a reused connection may still hold parameters
            // from an earlier operation.
            connCertServer.clearParameters();
            connCertServer.addBytes(subjectCertificate);
            connCertServer.execute(3006);

            // Result slot 1 is parsed as decimal text. For example, the bytes "4" give 4, which
            // sends the certificate on to the OCSP check. Non-numeric text throws an unchecked
            // NumberFormatException.
            int verifyStatus = Integer.parseInt(new String(connCertServer.getBytes(1)));
            // Nothing changes this flag, so the method returns true unless one of the cases
            // throws.
            boolean isVerifyOK = true;
            switch (verifyStatus) {
              case CERT_IS_CORRECT:
                break;
              case CERT_IS_REVOKED:
                throw new ISecurityRevokedException("\u6191\u8b49\u5ee2\u6b62");
              case CERT_IS_UNREGISTERED:
                throw new ISecurityNotRegisterException("\u6191\u8b49\u672a\u767b\u8a18");
              case CERT_IS_PARTNER_W_OCSP:
                // The cert connection is passed on so that the OCSP routine reuses it and does not
                // return it. The sec argument is null, so that routine borrows and returns its own
                // sec connection.
                verifyCertificateFromOCSP(connCertServer, null, subjectCertificate);
                break;
              case CERT_IS_PARTNER_WO_OCSP:
                break;
              case CERT_IS_INVALID: // 原驗證憑證步驟有誤異常狀況
                throw new ISecurityVerifyException("\u6191\u8b49\u7121\u6548(\u932f\u8aa4)");
              case CERT_IS_IN_CRL:
                throw new ISecurityRevokedException("\u6191\u8b49\u5ee2\u6b62(CRL)");
              case CERT_IS_SUSPEND:
                throw new ISecuritySuspendException("\u6191\u8b49\u66ab\u7981");             
              case CERT_IS_EXPIRED:
                throw new ISecurityExpiredException("\u6191\u8b49\u904e\u671f");               
              case CERT_IS_WO_ISSUER:
                throw new ISecurityIssuerNotFoundException("\u6191\u8b49\u7121\u7c3d\u767c\u55ae\u4f4d\u6191\u8b49");
              case CERT_IS_FAIL_IN_ISSUER_VERIFY:
                throw new ISecurityIssuerVerifyException("\u6191\u8b49\u93c8\u6aa2\u6838\u6709\u8aa4");          
              default:
                throw new ISecurityVerifyException("\u6191\u8b49\u72c0\u614b\u4e0d\u660e");
            }
            return isVerifyOK;

        } finally {
            com.jalvifen.isecurity.client.ClientEnv.returnConnection("sec", connSecServer);
            // Only a connection that this method fetched goes back to the pool; a connection
            // supplied by the caller stays with the caller.
            if (inConnCert == null) {
                com.jalvifen.isecurity.client.ClientEnv.returnConnection("cert", connCertServer);
            }
        }
    }

    /**
     * 驗證使用者憑證的有效性（使用OCSP的方式檢核憑證是否遭廢止;<br>
     * 若驗證該使用者憑證失敗，則會拋出Exception）
     * 
     * @param connCert : Cert 連結（null 時自行取得）
     * @param connSec : Sec 連結（null 時自行取得）
     * @param subjectCertificate : 使用者憑證
     * @return T:Verify Success
     **/
    private static boolean verifyCertificateFromOCSP(com.jalvifen.isecurity.client.ClientConnection connCert, com.jalvifen.isecurity.client.ClientConnection connSec, byte[] subjectCertificate) throws ISecurityException {
        int rtrn;
        com.jalvifen.isecurity.client.ClientConnection connCertServer = null;
        com.jalvifen.isecurity.client.ClientConnection connSecServer = null;
        byte[] signerCert    = null;
        byte[] responderCert = null;
        byte[] responderCACert = null;

        // The certificate is parsed for its issuer name before the try block, so a parse failure
        // happens before any connection is acquired.
        CertInfo ci = new CertInfo(subjectCertificate);
        X500NameStruct issuerName = ci.getIssuerName();

        try {
            // The same ownership rule applies to each connection: a non-null argument is reused,
            // and a null argument means this method borrows a connection and returns it in the
            // finally block.
            if (connCert != null) {
                connCertServer = connCert;
            } else {
                connCertServer = com.jalvifen.isecurity.client.ClientEnv.getConnection("cert");
            }

            if (connSec != null) {
                connSecServer = connSec;
            } else {
                connSecServer = com.jalvifen.isecurity.client.ClientEnv.getConnection("sec");
            }

            // The list always holds three entries in this order: index 0 is the signer, 1 is the
            // responder and 2 is the responder CA. The signer entry may be the literal bytes
            // "NULL".
            ArrayList certs = getOCSPRequestCertificate(connCertServer, subjectCertificate, issuerName);
            signerCert = (byte[]) certs.get(0);
            responderCert = (byte[]) certs.get(1);
            responderCACert = (byte[]) certs.get(2);

            // 取得請求方OCSP Server位置
            connCertServer.clearParameters();
            // The issuer name is sent with operation 4015, and slot 1 is read back as the OCSP
            // location string.
            connCertServer.addBytes(issuerName.getBytes());
            connCertServer.execute(4015);

            String OCSPurl = new String(connCertServer.getBytes(1));

            // 產生OCSPRequest
            connSecServer.clearParameters();
            // The sec server receives the subject certificate, the signer, responder and responder
            // CA certificates, and the location, in that order. Slot 1 of its result is the
            // encoded request.
            connSecServer.addBytes(subjectCertificate);
            connSecServer.addBytes(signerCert);
            connSecServer.addBytes(responderCert);
            connSecServer.addBytes(responderCACert);
            connSecServer.addBytes(OCSPurl.getBytes());
            connSecServer.execute(1003);

            byte[] OCSPRequest = connSecServer.getBytes(1);

            // 送出OCSPRequest並驗證OCSPResponse
            connCertServer.clearParameters();
            // The cert server receives the same certificates, followed by the request bytes and
            // then the location. Its slot 1 is the status after the exchange.
            connCertServer.addBytes(subjectCertificate);
            connCertServer.addBytes(signerCert);
            connCertServer.addBytes(responderCert);
            connCertServer.addBytes(responderCACert);
            connCertServer.addBytes(OCSPRequest);
            connCertServer.addBytes(OCSPurl.getBytes());
            connCertServer.execute(3008);

            rtrn = new Integer(new String(connCertServer.getBytes(1))).intValue();

            // Only 1 (revoked) and 2 (unknown) throw here. Any other returned value, including 0,
            // falls through to return true.
            if (rtrn == CERT_IS_REVOKED) {
                throw new ISecurityRevokedException("\u6191\u8b49\u5ee2\u6b62");
            }else
            if (rtrn == CERT_IS_UNKNOWN) {
                throw new ISecurityVerifyException("\u6191\u8b49\u72c0\u614b\u4e0d\u660e");
            }              
            
        } finally {
            // Connections are returned only when this method acquired them; connections passed in
            // stay open for the caller.
            if (connCert == null) {
                com.jalvifen.isecurity.client.ClientEnv.returnConnection("cert", connCertServer);
            }

            if (connSec == null) {
                com.jalvifen.isecurity.client.ClientEnv.returnConnection("sec", connSecServer);
            }
        }

        return true;
    }

    /**
     * First tries the single-call operation. If it fails with a message containing "No such
     * operation", the method falls back to three calls keyed by issuer name. Any other
     * ISecurityException is rethrown unchanged.
     */
    private static java.util.ArrayList getOCSPRequestCertificate(com.jalvifen.isecurity.client.ClientConnection connCertServer, byte[] subjectCertificate, X500NameStruct issuerName) throws ISecurityException {
        java.util.ArrayList certs;
        try {
            //取得為新流程(單一憑證)
            certs = getOCSPRequestCertificateNew(connCertServer, subjectCertificate);
        } catch (ISecurityException ex) {
            //取得失敗為舊流程(拆成三個憑證)
            if (ex.getMessage().indexOf("No such operation") > -1) {
                certs = getOCSPRequestCertificateOrg(connCertServer, issuerName);
            } else {
                throw ex;
            }
        }
        return certs;
    }

    /*
    *   取得OCSP憑證(實體)
    *   4039	getRequestOCSPCertificate	:
    * 	[o] bytes[Binary] signerCertificate: 客戶提出的憑證
    *	[o] bytes[Binary] responderCertificate : 向其詢問的OCSPServer之憑證
    *	[o] bytes[Binary] responderCACertificate : OCSPServer的CA(擔保單位)的憑證   
    *	[i]   bytes[Binary] subjectCertificate :     使用者憑證
    */
    private static java.util.ArrayList getOCSPRequestCertificateNew(com.jalvifen.isecurity.client.ClientConnection connCertServer, byte[] subjectCertificate) throws ISecurityException {

        String signerCert_Base64    = null;
        String responderCert_Base64 = null;
        String responderCACert_Base64 = null;
        byte[] signerCert    = null;
        byte[] responderCert = null;
        byte[] responderCACert = null;

        connCertServer.clearParameters();
        connCertServer.addBytes(subjectCertificate);

        // Operation 4039 takes only the subject certificate and returns the three certificates in
        // slots 1 to 3 as Base64 text.
        connCertServer.execute(4039);
        signerCert_Base64 = new String(connCertServer.getBytes(1));

        // The text "NULL", in any letter case, means there is no signer certificate. It is passed
        // on as the raw bytes "NULL" instead of being decoded, which is the same marker the
        // three-call path uses.
        if ("NULL".equalsIgnoreCase(signerCert_Base64)) {
            signerCert = "NULL".getBytes();
        } else {
            signerCert = Base64.decode(signerCert_Base64);
        }

        responderCert_Base64 = new String(connCertServer.getBytes(2));
        // Slots 2 and 3 are always decoded, so a decoding failure in either propagates to the
        // caller.
        responderCert = Base64.decode(responderCert_Base64);

        responderCACert_Base64 = new String(connCertServer.getBytes(3));
        responderCACert = Base64.decode(responderCACert_Base64);

        // Callers read these entries by index, so the insertion order must stay signer, responder,
        // responder CA.
        java.util.ArrayList certs = new java.util.ArrayList(3);
        certs.add(signerCert);
        certs.add(responderCert);
        certs.add(responderCACert);
        return certs;
    }

    /**
     * 原流程：取得OCSP請求方憑證訊息
     * @param connCertServer憑證連結
     * @param issuerName發證單位實體
     * @return
     * @throws ISecurityException
     */
    private static java.util.ArrayList getOCSPRequestCertificateOrg(com.jalvifen.isecurity.client.ClientConnection connCertServer, X500NameStruct issuerName) throws ISecurityException {

        String signerCert_Base64 = null;
        String responderCert_Base64 = null;
        String responderCACert_Base64 = null;
        byte[] signerCert = null;
        byte[] responderCert = null;
        byte[] responderCACert = null;

        // Any failure while fetching or decoding the signer certificate becomes the "NULL" marker.
        // The responder and CA fetches below are not guarded, so their failures propagate.
        try {
            connCertServer.clearParameters();
            connCertServer.addBytes(issuerName.getBytes());
            connCertServer.execute(4024);

            signerCert_Base64 = new String(connCertServer.getBytes(1));
            signerCert = Base64.decode(signerCert_Base64);
        } catch (Exception e) {
            signerCert = "NULL".getBytes();
        }

        // Each operation is preceded by clearParameters, because the same connection carries the
        // parameters of all three calls in turn.
        connCertServer.clearParameters();
        connCertServer.addBytes(issuerName.getBytes());
        connCertServer.execute(4025);

        responderCert_Base64 = new String(connCertServer.getBytes(1));
        responderCert = Base64.decode(responderCert_Base64);

        connCertServer.clearParameters();
        connCertServer.addBytes(issuerName.getBytes());
        connCertServer.execute(4026);

        responderCACert_Base64 = new String(connCertServer.getBytes(1));
        responderCACert = Base64.decode(responderCACert_Base64);

        java.util.ArrayList certs = new java.util.ArrayList(3);
        certs.add(signerCert);
        certs.add(responderCert);
        certs.add(responderCACert);
        return certs;
    }

    /**
     * 檢核ISecurity之使用者憑證的有效性（檢核該憑證是否為該簽章機構〈本機構〉所簽發的合法證書，其他CA或不合法證書將回傳false）
     * 
     * @param certificateByte : Certificate byte[]
     * @return T:Verify Success; F:Verify Fail
     **/
    public boolean verifyCertificateSelf(byte[] certificateByte) throws ISecurityException {

        // A null certificate is rejected before a connection is taken, so nothing needs returning
        // on that path.
        if (certificateByte == null)
            throw new ISecurityDataNotFoundException("certificate not set !");

        com.jalvifen.isecurity.client.ClientConnection conn = null;

        try {
        	conn = com.jalvifen.isecurity.client.ClientEnv.getConnection("cert");
            conn.addBytes(certificateByte);
            conn.execute(3010);
            // Boolean parsing yields true only for the text "true", ignoring case. Any other
            // reply, such as "1" or "yes", returns false instead of throwing.
            return new Boolean(new String(conn.getBytes(1))).booleanValue();
        } finally {
        	com.jalvifen.isecurity.client.ClientEnv.returnConnection("cert", conn);
        }
    }    

    /**
     * 驗證使用者憑證的有效性〈是否由本機構簽發、是否沒有遭到廢止、暫禁、過期〉<br>
     * 
     * @param certIssuerName : 發證單位
     * @param certSerialNumber : 憑證序號
     * @return T:Verify Success; F:Verify Fail
     */
    public boolean verifyCertificateFromRADB(X500NameStruct certIssuerName, String certSerialNumber) throws ISecurityException {

        if (certIssuerName == null) {
            throw new ISecurityDataNotFoundException("Issuer Name not set !");
        }
        // The issuer name counts as missing only when all four name fields are null; one non-null
        // field is enough to pass.
        if ((certIssuerName.countryName == null) && (certIssuerName.organizationName == null) && (certIssuerName.organizationUnitName == null) && (certIssuerName.commonName == null)) {
            throw new ISecurityDataNotFoundException("Issuer Name not set !");
        }
        if (certSerialNumber == null) {
            throw new ISecurityDataNotFoundException("certificate serial number not set !");
        }

        com.jalvifen.isecurity.client.ClientConnection conn = null;
        try {
            conn = com.jalvifen.isecurity.client.ClientEnv.getConnection("cert");
            conn.addBytes(certIssuerName.getBytes());
            conn.addBytes(certSerialNumber.getBytes());
            conn.execute(3009);
            // The reply is parsed as an integer, and non-numeric text throws an unchecked
            // NumberFormatException. Code 0 returns true. Codes 1, 3, 8 and 9 throw specific
            // exceptions, where 3 becomes ISecurityOthersException here rather than the
            // not-registered type used above. Any other code, for example 2 or 4, ends at the
            // generic verify exception.
            int rtrn = new Integer(new String(conn.getBytes(1))).intValue();
            if (rtrn == CERT_IS_REVOKED) {
                throw new ISecurityRevokedException("\u6191\u8b49\u5ee2\u6b62");
            }
            else
            if (rtrn == CERT_IS_UNREGISTERED) {
                throw new ISecurityOthersException("\u6191\u8b49\u672a\u8a3b\u518a");
            }
            else
            if (rtrn == CERT_IS_SUSPEND) {
                throw new ISecuritySuspendException("\u6191\u8b49\u66ab\u7981");
            }
            else
            if (rtrn == CERT_IS_EXPIRED) {
                throw new ISecurityExpiredException("\u6191\u8b49\u904e\u671f");
            }
            else
            if (rtrn == CERT_IS_CORRECT) {
                return true;
            }
            throw new ISecurityVerifyException("\u6191\u8b49\u72c0\u614b\u4e0d\u660e");
        } finally {
        	com.jalvifen.isecurity.client.ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * 驗證使用者憑證的有效性〈是否由本機構簽發、是否沒有遭到廢止〉（使用CRL的方式由憑證機構檢核憑證是否遭廢止）<br>
     * 
     * @param certIssuerName : 發證單位
     * @param certSerialNumber : 憑證序號
     * @return T:Verify Success; F:Verify Fail
     **/
    public boolean verifyCertificateFromCRL(X500NameStruct certIssuerName, String certSerialNumber) throws ISecurityException {

        if (certIssuerName == null) {
            throw new ISecurityDataNotFoundException("Issuer Name not set !");
        }
        if ((certIssuerName.countryName == null) && (certIssuerName.organizationName == null) && (certIssuerName.organizationUnitName == null) && (certIssuerName.commonName == null)) {
            throw new ISecurityDataNotFoundException("Issuer Name not set !");
        }
        if (certSerialNumber == null) {
            throw new ISecurityDataNotFoundException("certificate serial number not set !");
        }

        com.jalvifen.isecurity.client.ClientConnection conn = null;
        try {
            conn = com.jalvifen.isecurity.client.ClientEnv.getConnection("cert");
            conn.addBytes(certIssuerName.getBytes());
            conn.addBytes(certSerialNumber.getBytes());
            conn.execute(3007);
            // Unlike the other checks, a negative result here returns false rather than throwing.
            // Any reply other than "true", ignoring case, gives false.
            return new Boolean(new String(conn.getBytes(1))).booleanValue();
        } finally {
        	com.jalvifen.isecurity.client.ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * 驗證使用者憑證的有效性〈是否由本機構簽發、是否沒有遭到廢止〉（使用OCSP的方式由憑證機構檢核憑證是否遭廢止）<br>
     * 
     * @param certIssuerName : 發證單位
     * @param certSerialNumber : 憑證序號
     * @return T:Verify Success; F:Verify Fail
     **/
    public boolean verifyCertificateFromOCSP(X500NameStruct certIssuerName, String certSerialNumber) throws ISecurityException {

        if (certIssuerName == null) {
            throw new ISecurityDataNotFoundException("Issuer Name not set !");
        }
        if ((certIssuerName.countryName == null) && (certIssuerName.organizationName == null) && (certIssuerName.organizationUnitName == null) && (certIssuerName.commonName == null)) {
            throw new ISecurityDataNotFoundException("Issuer Name not set !");
        }

        if (certSerialNumber == null) {
            throw new ISecurityDataNotFoundException("certificate serial number not set !");
        }

        com.jalvifen.isecurity.client.ClientConnection connSecServer = null;
        com.jalvifen.isecurity.client.ClientConnection connCertServer = null;

        String signerCert_Base64 = null;
        String responderCert_Base64 = null;
        String responderCACert_Base64 = null;
        String checkCert_Base64 = null;

        byte[] signerCert = null;
        byte[] responderCert = null;
        byte[] responderCACert = null;
        byte[] subjectCertificate = null;

        int rtrn;
        try {
            // Both connections are borrowed before any lookup, and both are returned in the
            // finally block whatever the outcome.
            connSecServer = com.jalvifen.isecurity.client.ClientEnv.getConnection("sec");
            connCertServer = com.jalvifen.isecurity.client.ClientEnv.getConnection("cert");

            CertificateDBProc CertDB = new CertificateDBProc();
            // The subject certificate is looked up by issuer and serial as Base64 text. If the
            // lookup gives null, decodeCertBase64 throws ISecurityDataNotFoundException.
            checkCert_Base64 = CertDB.getCertificateBySerial(certIssuerName, certSerialNumber);
            subjectCertificate = decodeCertBase64(checkCert_Base64);

            // These three fetches repeat the three-call sequence from getOCSPRequestCertificateOrg
            // inline. A signer failure becomes the "NULL" marker, while responder or CA failures
            // propagate.
            try {
                connCertServer.clearParameters();
                connCertServer.addBytes(certIssuerName.getBytes());

                connCertServer.execute(4024);

                signerCert_Base64 = new String(connCertServer.getBytes(1));
                signerCert = Base64.decode(signerCert_Base64);
            } catch (Exception e) {
                signerCert = "NULL".getBytes();
            }

            connCertServer.clearParameters();
            connCertServer.addBytes(certIssuerName.getBytes());
            connCertServer.execute(4025);
            responderCert_Base64 = new String(connCertServer.getBytes(1));
            responderCert = Base64.decode(responderCert_Base64);

            connCertServer.clearParameters();
            connCertServer.addBytes(certIssuerName.getBytes());
            connCertServer.execute(4026);
            responderCACert_Base64 = new String(connCertServer.getBytes(1));
            responderCACert = Base64.decode(responderCACert_Base64);

            // 取得請求方OCSP Server位置
            connCertServer.clearParameters();
            connCertServer.addBytes(certIssuerName.getBytes());
            connCertServer.execute(4015);

            String OCSPurl = new String(connCertServer.getBytes(1));

            // 產生OCSPRequest
            connSecServer.clearParameters();
            // The parameter order matches the private OCSP routine: subject, signer, responder,
            // responder CA, then location.
            connSecServer.addBytes(subjectCertificate);
            connSecServer.addBytes(signerCert);
            connSecServer.addBytes(responderCert);
            connSecServer.addBytes(responderCACert);
            connSecServer.addBytes(OCSPurl.getBytes());
            connSecServer.execute(1003);

            byte[] OCSPRequest = connSecServer.getBytes(1);

            // 送出OCSPRequest並驗證OCSPResponse
            connCertServer.clearParameters();
            connCertServer.addBytes(subjectCertificate);
            connCertServer.addBytes(signerCert);
            connCertServer.addBytes(responderCert);
            connCertServer.addBytes(responderCACert);
            connCertServer.addBytes(OCSPRequest);
            connCertServer.addBytes(OCSPurl.getBytes());
            connCertServer.execute(3008);

            rtrn = new Integer(new String(connCertServer.getBytes(1))).intValue();
            // As in the private routine, only codes 1 and 2 throw, and every other returned value
            // reaches return true.
            if (rtrn == CERT_IS_REVOKED) {
                throw new ISecurityRevokedException("\u6191\u8b49\u5ee2\u6b62");
            }else
            if (rtrn == CERT_IS_UNKNOWN) {
                throw new ISecurityVerifyException("\u6191\u8b49\u72c0\u614b\u4e0d\u660e");
            }
            
            return true;


        } finally {
            com.jalvifen.isecurity.client.ClientEnv.returnConnection("sec", connSecServer);
            com.jalvifen.isecurity.client.ClientEnv.returnConnection("cert", connCertServer);
        }

    }

    /**
     * 取得ISecurity PKCS#10請求憑證(FOR上網請求憑證使用)
     * 
     * @param privateKeyLabel : 私密金鑰名
     * @param publicKeyLabel : 公開金鑰名
     * @param subjectname : 使用者名稱物件
     * @param keyUsage : 憑證用途(Sign/Encrypt)
     * @return Certificate Sign Request(Base64)
     **/
    public String getCSR(String privateKeyLabel, String publicKeyLabel, X500NameStruct subjectname, String keyUsage) throws ISecurityException {
        try {
            java.io.FileOutputStream out = new java.io.FileOutputStream("/home/isec/temp.log");
            out.write(privateKeyLabel.getBytes());
            out.write(publicKeyLabel.getBytes());
            out.write(subjectname.toString().getBytes());
            out.write(keyUsage.getBytes());
            out.close();
        } catch (Exception e) {
        }

        // All four arguments and at least one subject name field must be present before any
        // connection is requested.
        if (privateKeyLabel == null) {
            throw new ISecurityDataNotFoundException("private Key Lable not set !");
        }
        if (publicKeyLabel == null) {
            throw new ISecurityDataNotFoundException("public Key Lable not set !");
        }
        if (subjectname == null) {
            throw new ISecurityDataNotFoundException("subject Name not set !");
        }
        if ((subjectname.countryName == null) && (subjectname.organizationName == null) && (subjectname.organizationUnitName == null) && (subjectname.commonName == null)) {
            throw new ISecurityDataNotFoundException("subject Name not set !");
        }
        if (keyUsage == null) {
            throw new ISecurityDataNotFoundException("key Usage not set !");
        }

        // Key usage is matched case-insensitively and normalized to its canonical spelling before
        // it is sent. For example, "SIGN" becomes "Sign", while a value such as "Both" throws
        // ISecurityParameterException.
        if (keyUsage.equalsIgnoreCase("Sign")) {
            keyUsage = "Sign";
        } else if (keyUsage.equalsIgnoreCase("Encrypt")) {
            keyUsage = "Encrypt";
        } else {
            throw new ISecurityParameterException("Key Usage must be Sign or Encrypt");
        }

        com.jalvifen.isecurity.client.ClientConnection conn = null;
        try {
            // This runs on a "key" connection; slot 1 of the result is returned as a String, which
            // the javadoc describes as the Base64 request.
            conn = com.jalvifen.isecurity.client.ClientEnv.getConnection("key");
            conn.addBytes(privateKeyLabel.getBytes());
            conn.addBytes(publicKeyLabel.getBytes());
            conn.addBytes(subjectname.getBytes());
            conn.addBytes(keyUsage.getBytes());
            conn.execute(5032);
            return new String(conn.getBytes(1));
        } finally {
        	com.jalvifen.isecurity.client.ClientEnv.returnConnection("key", conn);
        }
    }

    /**
     * 取得展延憑證所需PKCS#10 form Request 	表單及請求檔憑證（FOR HSM產生請求檔以展延憑證使用）
     * 
     * @param certIssuerName : 發證單位
     * @param certSerialNumber : 憑證序號
     * @param privateKeyLabel : 私密金鑰名
     * @param publicKeyLabel : 公開金鑰名
     * @return PKCS10 Form Request 	表單及請求檔憑證
     **/
    public String renewCert(X500NameStruct certIssuerName, String certSerialNumber, String privateKeyLabel, String publicKeyLabel) throws ISecurityException {

        if (certIssuerName == null) {
            throw new ISecurityDataNotFoundException("Issuer Name not set !");
        }
        if ((certIssuerName.countryName == null) && (certIssuerName.organizationName == null) && (certIssuerName.organizationUnitName == null) && (certIssuerName.commonName == null)) {
            throw new ISecurityDataNotFoundException("Issuer Name not set !");
        }

        if (certSerialNumber == null) {
            throw new ISecurityDataNotFoundException("certificate serial number not set !");
        }
        if (privateKeyLabel == null) {
            throw new ISecurityDataNotFoundException("private Key Lable not set !");
        }
        if (publicKeyLabel == null) {
            throw new ISecurityDataNotFoundException("public Key Lable not set !");
        }

        try {
            String cert = null, renewString = null, signedRenewString = null, csrString = null;
            CertificateDBProc cdbp = new CertificateDBProc();
            CertificateProc cp = new CertificateProc();
            PKCS7SignatureProc psp = new PKCS7SignatureProc();
            // The existing certificate is fetched by issuer and serial as Base64, then decoded and
            // parsed so that its subject name and key usage can be reused for the new request.
            cert = cdbp.getCertificateBySerial(certIssuerName, certSerialNumber);
            CertInfo ci = new CertInfo(Base64.decode(cert));
            renewString = cdbp.getCARenewString(certIssuerName);
            // The CA renew string is signed with the existing certificate using SHA1 and RSA, and
            // the signed envelope is read back as a string.
            psp.setDataContentByString(renewString);
            psp.sign(cert, "SHA1", "RSA");
            signedRenewString = psp.getSignedEnvelopByString();
            // The CSR reuses the old certificate's subject and key usage. getCSR accepts only Sign
            // or Encrypt, in any letter case, so any other key usage in the old certificate makes
            // it throw.
            csrString = cp.getCSR(privateKeyLabel, publicKeyLabel, ci.getSubjectName(), ci.getKeyUsage());

            // The signed renew string and the CSR are joined under two labelled headers separated
            // by CR/LF line breaks, forming one text block.
            return ("** Renew String **\r\n" + signedRenewString + "\r\n\n" + "** CSR **" + "\r\n" + csrString);
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * 取得ISecurity PKCS#10請求憑證(FOR上網請求憑證使用)
     * 
     * @param csrBase64 : Certificate Sign Request(Base64)
     * @param requestURL : 請求憑證URL
     * @return Base64 Certificate
     */
    public String onLineRequestCertificate(String csrBase64, String requestURL) throws ISecurityException {

        if (csrBase64 == null) {
            throw new ISecurityDataNotFoundException("Base64 Certificate not set !");
        }
        if (requestURL == null) {
            throw new ISecurityDataNotFoundException("request certificate URL not set !");
        }

        com.jalvifen.isecurity.client.ClientConnection conn = null;
        try {
            // The CSR text and the request URL are sent in that order; slot 1 of the result is
            // returned as the certificate text.
            conn = com.jalvifen.isecurity.client.ClientEnv.getConnection("cert");
            conn.addBytes(csrBase64.getBytes());
            conn.addBytes(requestURL.getBytes());
            conn.execute(3011);
            return new String(conn.getBytes(1));
        } finally {
        	com.jalvifen.isecurity.client.ClientEnv.returnConnection("cert", conn);
        }
    }
    /**
     * online廢止憑證申請
     * @param certIssuerName 憑證發行單位
     * @param certSerialNumber 憑證序號
     * @param revokePass 廢止密碼
     * @param revokeURL 廢止URL
     * @throws com.jalvifen.isecurity.ISecurityException
     */

    public void onLineRevokeCertificate(X500NameStruct certIssuerName, String certSerialNumber, String revokePass, String revokeURL) throws ISecurityException {

        if (certIssuerName == null) {
            throw new ISecurityDataNotFoundException("Issuer Name not set !");
        }
        if ((certIssuerName.countryName == null) && (certIssuerName.organizationName == null) && (certIssuerName.organizationUnitName == null) && (certIssuerName.commonName == null)) {
            throw new ISecurityDataNotFoundException("Issuer Name not set !");
        }
        if (certSerialNumber == null) {
            throw new ISecurityDataNotFoundException("certificate serial number not set !");
        }
        if (revokePass == null) {
            throw new ISecurityDataNotFoundException("Revoke Password not set !");
        }
        if (revokeURL == null) {
            throw new ISecurityDataNotFoundException("Revoke URL not set !");
        }

        com.jalvifen.isecurity.client.ClientConnection conn = null;
        try {
            conn = com.jalvifen.isecurity.client.ClientEnv.getConnection("cert");
            conn.addBytes(certIssuerName.getBytes());
            conn.addBytes(certSerialNumber.getBytes());
            conn.addBytes(revokePass.getBytes());
            conn.addBytes(revokeURL.getBytes());
            // No result is read back, so success means only that execute returned without
            // throwing.
            conn.execute(3012);
        } finally {
        	com.jalvifen.isecurity.client.ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * 取得檔案型之ISecurity CRL(FOR上網更新CRL使用)
     * 
     * @param crlPath : 檔案型之CRL路徑 (Linux: /home/isec/CRL.file, Windows: :/Temp/CRL.file)
     * @param crlGetURL : CRL GET URL
     */
    public void onLineGetCRL(String crlPath, String crlGetURL) throws ISecurityException {

        if (crlPath == null) {
            throw new ISecurityDataNotFoundException("CRL path not set !");
        }
        if (crlGetURL == null) {
            throw new ISecurityURLException("CRL URL not set !");
        }

        com.jalvifen.isecurity.client.ClientConnection conn = null;

        // The bundle lookup is outside the guarded block, so a missing bundle throws an unchecked
        // MissingResourceException. A missing key, by contrast, is ignored, and the status stays
        // "FALSE".
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("isecurity");
        String status = "FALSE";
        try {
            status = bundle.getString("server.tcpip.start");
        } catch (Exception ex) {
        }

        try {
            // "TRUE", in any letter case, selects the "tcpip" connection; any other value uses
            // "cert".
            if (status.equalsIgnoreCase("TRUE")) {
            	conn = com.jalvifen.isecurity.client.ClientEnv.getConnection("tcpip");
            } else {
            	conn = com.jalvifen.isecurity.client.ClientEnv.getConnection("cert");
            }

            conn.addBytes(crlGetURL.getBytes());
            conn.execute(3005);

            // Result slot 1 is written whole to crlPath, replacing any existing file there.
            java.io.FileOutputStream outputStream = new java.io.FileOutputStream(crlPath);
            outputStream.write(conn.getBytes(1));
            outputStream.close();
            
        } catch (ISecurityURLException ue) {
            throw new ISecurityURLException(ue.toString());
        } catch (ISecurityException ise) {
            throw new ISecurityException(ise.toString());
        } catch (java.io.IOException ioe) {
            throw new ISecurityOperationException(ioe.toString());
        } finally {
            // The same status value decides which pool receives the connection, so it always goes
            // back to the pool it was taken from.
            if (status.equalsIgnoreCase("TRUE")) {
            	com.jalvifen.isecurity.client.ClientEnv.returnConnection("tcpip", conn);
            } else {
            	com.jalvifen.isecurity.client.ClientEnv.returnConnection("cert", conn);
            }
        }

    }
    

    /**
     * 取得憑證中的公鑰(RSA PublicKeyValue)
     *
     * @param certificate byte[] : 憑證byte[]
     * @return RSAKeyValue公鑰 
     */    
    public RSAKeyValue getCertPublicKey(byte[] certificate) 
                                        throws ISecurityException {
        // The certificate bytes are sent as given, and slot 1 of the result is wrapped in an
        // RSAKeyValue. The connection is returned in the finally block before the value is handed
        // back.
        RSAKeyValue publicValue = null;
        com.jalvifen.isecurity.client.ClientConnection conn = null;
        try {
            conn = com.jalvifen.isecurity.client.ClientEnv.getConnection("cert");
            conn.addBytes(certificate);
            conn.execute(3013);
            publicValue = new RSAKeyValue(conn.getBytes(1));
        } finally {
        	com.jalvifen.isecurity.client.ClientEnv.returnConnection("cert", conn);
        }
        return publicValue;
    }    
}
