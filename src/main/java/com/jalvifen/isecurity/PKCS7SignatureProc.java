/*
 * Builds and checks PKCS#7 signed envelopes through two pooled connections: "sec" signs and
 * parses, and "cert" receives operation 4023 log entries. To sign, a caller sets the content as a
 * string or file path and adds signers with sign. getSignedEnvelopByFile or
 * getSignedEnvelopByString then send everything as operation 1001 and log one entry per signer. To
 * check, a caller first parses an envelope, which fills dataContent, signerVector and failedVector
 * from operation 1002, then calls verify or verifyNoCertVerify with a signer to match against
 * those lists. State lives on the instance between calls, and a parse replaces content and signers
 * set earlier.
 */
package com.jalvifen.isecurity;

import com.jalvifen.isecurity.client.ClientConnection;
import com.jalvifen.isecurity.client.ClientEnv;
import com.jalvifen.isecurity.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * PKCS#7 Signature Processing Class<br>
 *
 * @see SignerInfo
 */
public class PKCS7SignatureProc {
    /**
     * Transaction id sent as the last parameter of every 4023 log entry.
     */
    public String trnsId = "";

    /**
     * The setters keep only one of dataContent and dataPath set; getSignedEnvelop uses dataContent
     * when it is non-null, otherwise the path.
     */
    private String dataContent = null;
    private String dataPath = null;
    /**
     * Holds SignerInfo objects: signers queued through sign before signing, or signers read from a
     * parsed envelope.
     */
    private Vector signerVector = null;
    /**
     * Signers read from the parse result's second list; a signer found here turns an otherwise OK
     * result into the reference-validation message.
     */
    private Vector failedVector = null;
    private Vector certVector = null;
    //各狀態
    static final int CERT_IS_CORRECT = 0; //正確
    static final int CERT_IS_REVOKED = 1; //憑證廢止
    static final int CERT_IS_UNKNOWN = 2; //未知憑證類別
    static final int CERT_IS_UNREGISTERED = 3;//未登記使用傳票憑證主旨類別
    /**
     * Set by parseSignedEnvelop only when ClientEnv.isWritePKCS7SignValueLog is true: envelop
     * keeps the parsed path or Base64 text, and byFile says which of the two it is, so the verify
     * methods can log the envelope.
     */
    private String envelop; //for write envlop value
    private boolean byFile; //for write write envelop value

    /**
     * Only the two signer lists are created here; dataContent and dataPath stay null until a
     * setter or a parse fills them.
     */
    public PKCS7SignatureProc()
    {
        signerVector = new Vector();
        failedVector = new Vector();
    }
    public void setDataContentByFile(String dataPath) throws ISecurityException {
        File file = new File(dataPath);
        // The file only has to exist at this point; it is sent by path later, when the envelope is
        // built.
        if (!file.exists()) {
            throw new ISecurityFileNotFoundException(dataPath + " file not found !");
        }

        // Clearing dataContent makes getSignedEnvelop send this path instead of an earlier string.
        this.dataContent = null;
        this.dataPath = dataPath;
    }

    public void setDataContentByString(String dataContent) throws ISecurityException {
        // Clearing dataPath keeps the two sources exclusive; passing null here leaves neither set,
        // which getSignedEnvelop rejects.
        this.dataPath = null;
        this.dataContent = dataContent;
    }

    public void sign(String signerCert, String digestMethod, String signatureMethod) throws ISecurityException {
        // The signer is only queued here; nothing is signed until getSignedEnvelop runs, and each
        // call adds another entry, duplicates included.
        SignerInfo signer = new SignerInfo(signerCert, digestMethod, signatureMethod);
        signerVector.add(signer);
    }

    /**
     * Checks only that the signer appears in the parsed signer list, with no certificate check,
     * logs the result as operation 4023, then throws if the result is not OK.
     */
    public void verifyNoCertVerify(SignerInfo signer) throws ISecurityException
    {
        String verifyMsg = "OK";
        // With no signers the message starts as NG, and the loop below does not run, so it stays
        // NG.
        if (signerVector == null || signerVector.isEmpty())
            verifyMsg = "NG";
        String sign_value = "";
        // When sign-value logging is on, the parsed envelope goes into the log: re-read from its
        // file and Base64-encoded, or taken as the Base64 string that was parsed.
        if(ClientEnv.isWritePKCS7SignValueLog)
        {
            try
            {
                if(byFile)
                    sign_value =Base64.encode(Utility.readFile(envelop));
                else
                   sign_value =envelop;
            }catch(Exception ex)
               {
                throw new ISecurityException(ex.getMessage());
            }
        }
        for (int i = 0; i < signerVector.size(); i++) {
            SignerInfo si = (SignerInfo) signerVector.elementAt(i);
            // Matching uses SignerInfo.equals and stops at the first match. For a list [A, B] and
            // signer B: i=0 gives NG, i=1 gives OK and breaks, so NG remains only when nothing
            // matches.
            if (si.equals(signer)) {
                verifyMsg = "OK";
                break;
            } else {
                verifyMsg = "NG";
            }
        }
        // A signer in both lists is reported as a reference-validation failure; the loop condition
        // stops the scan once the message is no longer OK.
        for (int i = 0; verifyMsg.equalsIgnoreCase("OK") && i < failedVector.size(); i++) {
            if (((SignerInfo) failedVector.elementAt(i)).equals(signer))
                verifyMsg = "Reference Validation has failed, but Signatured Validation was successful !";
        }

        //verify
        ClientConnection connCertServer = null;
        try {
            connCertServer = ClientEnv.getConnection("cert");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            String now_dttm = sdf.format(new Date());
            String stts = null;
            String oprt_type = "Verify";
            // Status 0 means OK and 1 means any other message; the log entry is written before any
            // exception below, so failures are recorded too.
            if (verifyMsg.equalsIgnoreCase("OK"))
                stts = "0";
            else
                stts = "1";
            connCertServer.clearParameters();
            // Log parameters in order: timestamp, data content, signer certificate, envelope value
            // (empty unless enabled), status, operation type, transaction id; dataContent must
            // already be set, for example by a parse.
            connCertServer.addBytes(now_dttm.getBytes());
            connCertServer.addBytes(dataContent.getBytes());
            connCertServer.addBytes(signer.getSignerCert().getBytes());
            connCertServer.addBytes(sign_value.getBytes());
            connCertServer.addBytes(stts.getBytes());
            connCertServer.addBytes(oprt_type.getBytes());
            connCertServer.addBytes(trnsId.getBytes());
            //insert certificate operation log
            connCertServer.execute(4023);
            // Each non-OK message is raised after logging as the exception type that matches its
            // text; NG falls through to ISecurityVerifyException.
            if (verifyMsg.equalsIgnoreCase("Signature Validation has failed, but Reference Validation was successful !"))
                throw new ISecuritySignatureValidException(verifyMsg);
            else if (verifyMsg.equalsIgnoreCase("Reference Validation has failed, but Signatured Validation was successful !"))
                 throw new ISecurityReferenceValidException(verifyMsg);
            else if(!verifyMsg.equalsIgnoreCase("OK"))
                throw new ISecurityVerifyException(verifyMsg);
        } finally {
            ClientEnv.returnConnection("cert", connCertServer);
        }
    }

    /**
     * Works like verifyNoCertVerify, but for a matched signer it also checks the Base64-decoded
     * certificate through CertificateProc, and the resulting message selects among several
     * exception types.
     */
    public void verify(SignerInfo signer) throws ISecurityException
    {
        boolean isVerifyOK = true;
        String verifyMsg = "OK";
        if (signerVector == null || signerVector.isEmpty())
            verifyMsg = "NG";
        for (int i = 0; i < signerVector.size(); i++) {
            SignerInfo si = (SignerInfo) signerVector.elementAt(i);
            if (si.equals(signer)) {
                verifyMsg = "OK";
                break;
            } else {
                verifyMsg = "NG";
            }
        }
        // The failed list is consulted only when the signer matched, and the scan stops at the
        // first hit.
        if (verifyMsg.equalsIgnoreCase("OK")) {
            for (int i = 0; i < failedVector.size(); i++) {
                SignerInfo si = (SignerInfo) failedVector.elementAt(i);
                if (si.equals(signer)) {
                    verifyMsg = "Reference Validation has failed, but Signatured Validation was successful !";
                    break;
                }
            }
        }
        System.out.println("verifyMsg:" + verifyMsg);

        //verify
        ClientConnection connCertServer = null;
        try {
            connCertServer = ClientEnv.getConnection("cert");
            // The certificate is checked only after the signer check passed; if the check throws,
            // its message replaces verifyMsg, and the chain below compares that text to pick the
            // exception type.
            if (verifyMsg.equalsIgnoreCase("OK")) {
                try {
                    CertificateProc cp = new CertificateProc();
                    byte[] certData = Base64.decode(signer.getSignerCert());
                    isVerifyOK = cp.verifyCertificate(certData);
                } catch (Exception e) {
                    verifyMsg = e.getMessage();
                }
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            String now_dttm = sdf.format(new Date());
            String stts = null;
            String oprt_type = "Verify";
            String sign_value = "";
            // Here the envelope is read inside the try, so a read failure still returns the
            // connection in finally, but no log entry is written.
            if(ClientEnv.isWritePKCS7SignValueLog)
            {
               try
               {
                   if(byFile)
                       sign_value =Base64.encode(Utility.readFile(envelop));
                   else
                      sign_value =envelop;
               }catch(Exception ex)
                  {
                    throw new ISecurityException(ex.getMessage());
                   }
            }
            if (verifyMsg.equalsIgnoreCase("OK"))
                stts = "0";
            else
                stts = "1";
            // Same parameter order as the log entry in verifyNoCertVerify.
            connCertServer.clearParameters();
            connCertServer.addBytes(now_dttm.getBytes());
            connCertServer.addBytes(dataContent.getBytes());
            connCertServer.addBytes(signer.getSignerCert().getBytes());
            connCertServer.addBytes(sign_value.getBytes());
            connCertServer.addBytes(stts.getBytes());
            connCertServer.addBytes(oprt_type.getBytes());
            connCertServer.addBytes(trnsId.getBytes());
            //insert certificate operation log
            connCertServer.execute(4023);

            // Messages are mapped to exception types by exact text, ignoring case; any text not
            // listed, NG included, becomes ISecurityVerifyException.
            if (verifyMsg.equalsIgnoreCase("Signature Validation has failed, but Reference Validation was successful !"))
                throw new ISecuritySignatureValidException(verifyMsg);
            else if (verifyMsg.equalsIgnoreCase("Reference Validation has failed, but Signatured Validation was successful !"))
                throw new ISecurityReferenceValidException(verifyMsg);
            else if (verifyMsg.equalsIgnoreCase("\u6191\u8b49\u5ee2\u6b62"))
                throw new ISecurityRevokedException(verifyMsg);
            else if (verifyMsg.equalsIgnoreCase("\u6191\u8b49\u7121\u6548(\u932f\u8aa4)"))
                throw new ISecurityVerifyException(verifyMsg);
            else if (verifyMsg.equalsIgnoreCase("\u6191\u8b49\u5ee2\u6b62(CRL)"))
                throw new ISecurityRevokedException(verifyMsg);
            else if (verifyMsg.equalsIgnoreCase("\u6191\u8b49\u66ab\u7981"))
                throw new ISecuritySuspendException(verifyMsg);
            else if (verifyMsg.equalsIgnoreCase("\u6191\u8b49\u904e\u671f"))
                throw new ISecurityExpiredException(verifyMsg);
            else if (verifyMsg.equalsIgnoreCase("\u6191\u8b49\u7121\u7c3d\u767c\u55ae\u4f4d\u6191\u8b49"))
                throw new ISecurityIssuerNotFoundException(verifyMsg);
            else if (verifyMsg.equalsIgnoreCase("\u6191\u8b49\u93c8\u6aa2\u6838\u6709\u8aa4"))
                throw new ISecurityIssuerVerifyException(verifyMsg);
            else if (verifyMsg.equalsIgnoreCase("\u6191\u8b49\u672a\u767b\u8a18"))
                throw new ISecurityNotRegisterException(verifyMsg);
            else if (!verifyMsg.equalsIgnoreCase("OK"))
                throw new ISecurityVerifyException(verifyMsg);
        } finally {
            ClientEnv.returnConnection("cert", connCertServer);
        }
    }

    /**
     * getSignedEnvelop runs before the file is opened, so signing and logging happen even when
     * envelopPath cannot be opened; that case becomes ISecurityFileNotFoundException, and the
     * stream is closed in finally.
     */
    public void getSignedEnvelopByFile(String envelopPath) throws ISecurityException {
        try {
            byte[] envelop = getSignedEnvelop();
            FileOutputStream out = new FileOutputStream(envelopPath);
            try {
                out.write(envelop);
            } finally {
                out.close();
            }
        } catch (FileNotFoundException ex) {
            throw new ISecurityFileNotFoundException(ex.getMessage());
        } catch (IOException ex) {
            throw new ISecurityOperationException(ex.getMessage());
        }
    }

    public String getSignedEnvelopByString() throws ISecurityException {
        byte[] envelop = getSignedEnvelop();
        // Returns the same envelope bytes as the file variant, Base64-encoded.
        return Base64.encode(envelop);
    }

    public void parseSignedEnvelopFile(String envelopPath) throws ISecurityException
    {
        // The true flag tells parseSignedEnvelop to treat the argument as a file path rather than
        // Base64 text.
        parseSignedEnvelop(envelopPath, true);
    }

    public void parseSignedEnvelopString(String envelopContent) throws ISecurityException
    {
        parseSignedEnvelop(envelopContent, false);
    }

    public SignerInfo[] getSigners() throws ISecurityException {
        // Builds a new array of the current signers, in list order; after a parse these are the
        // envelope's signers, not the failed ones.
        SignerInfo[] signers = new SignerInfo[signerVector.size()];
        for (int i = 0; i < signerVector.size(); i++) {
            signers[i] = (SignerInfo) signerVector.elementAt(i);
        }
        return signers;
    }

    public void getDataContentFile(String dataPath) throws ISecurityException {
        try {
            // Writes the current text content, for example from a parse, to dataPath using the
            // platform default charset.
            FileOutputStream out = new FileOutputStream(dataPath);
            try {
                out.write(dataContent.getBytes());
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            throw new ISecurityException(ex.getMessage());
        }
    }

    public String getDataContentString() throws ISecurityException {
        return dataContent;
    }

    public void setTransId(String trnsId) throws ISecurityException {
        this.trnsId = trnsId;
    }

    private byte[] getSignedEnvelop() throws ISecurityException {
        // Content or a path, plus at least one signer, is required before any connection is
        // borrowed.
        if (dataContent == null && dataPath == null) {
            throw new ISecurityDataNotFoundException("DataContent or DataPath not set !");
        }

        if (signerVector.size() == 0) {
            throw new ISecurityDataNotFoundException("Signers not set !");
        }

        ClientConnection connSecServer = null;
        ClientConnection connCertServer = null;
        try {
            // Both connections are borrowed up front and both are returned in finally, including
            // when signing or logging fails.
            connCertServer = ClientEnv.getConnection("cert");
            connSecServer = ClientEnv.getConnection("sec");

            // Sign
            if (dataContent != null) {
                connSecServer.addBytes(dataContent.getBytes());
            } else {
                connSecServer.addFilePath(dataPath);
            }
            int signerNo = signerVector.size();
            // Request layout for operation 1001: content or file path, the signer count as decimal
            // text, then each signer's bytes; with two signers that is "2" followed by two
            // SignerInfo blocks.
            connSecServer.addBytes(Integer.toString(signerNo).getBytes());
            for (int i = 0; i < signerNo; i++) {
                SignerInfo signer = (SignerInfo) signerVector.get(i);
                connSecServer.addBytes(signer.getBytes());
            }
            connSecServer.execute(1001);  //=======signature
            // Result 1 is the signed envelope; the results after it hold one value per signer,
            // read below as result i + 2.
            byte[] signedData = connSecServer.getBytes(1);

            // Write operation log
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            String now_dttm = null;
            String sign_value = "";
            String stts = "0";
            String oprt_type = "Sign";
            if(ClientEnv.isWritePKCS7SignValueLog)
            {
               // The encoded envelope is computed once and repeated in every signer's log entry.
               sign_value = Base64.encode(signedData);
            }
            for (int i = 0; i < signerNo; i++) {
                connCertServer.clearParameters();
                // Each entry gets its own timestamp, taken inside the loop.
                now_dttm = sdf.format(new Date());
                connCertServer.addBytes(now_dttm.getBytes());
                if (dataContent != null)
                    connCertServer.addBytes(dataContent.getBytes());
                else {
                     connCertServer.addFilePath(dataPath);
                }
                // The per-signer field comes from the sign server's result i + 2: signer 0 uses
                // result 2, signer 1 uses result 3.
                connCertServer.addBytes(connSecServer.getBytes(i + 2));
                connCertServer.addBytes(sign_value.getBytes());
                connCertServer.addBytes(stts.getBytes());
                connCertServer.addBytes(oprt_type.getBytes());
                connCertServer.addBytes(trnsId.getBytes());
                // A failing log call ends the loop with an exception, and the envelope is not
                // returned.
                connCertServer.execute(4023);
            }
            return signedData;
        } finally {
            ClientEnv.returnConnection("sec", connSecServer);
            ClientEnv.returnConnection("cert", connCertServer);
        }
    }

    private void parseSignedEnvelop(String envelop, boolean byFile) throws ISecurityException
    {
        // All state is reset first, so a failed parse leaves no content and empty lists rather
        // than the previous envelope's data.
        dataContent = null;
        dataPath = null;
        signerVector.clear();
        failedVector.clear();

        ClientConnection connSecServer = null;
        try {
            connSecServer = ClientEnv.getConnection("sec");
            
            try
            {
            	if (byFile == true) {
                	connSecServer.addFilePath(envelop);
            	} else {
                	connSecServer.addBytes(Base64.decode(envelop));
            	}
            }
            catch (Exception e)
            {
            	// Failures while preparing the input, such as invalid Base64 text, are reported as
            	// template format errors.
            	throw new ISecurityTemplateFormatException(e.getMessage());
            }
            
            connSecServer.execute(1002); //========parse

            //dataContent
            dataContent = new String(connSecServer.getBytes(1));
            // Results arrive in order: content, signer count, the signer blocks, failed count, the
            // failed blocks. index tracks the position; with 2 signers and 1 failed, signers are
            // results 3 and 4, the failed count is 5 and the failed signer is 6.
            int signerNo = Integer.parseInt(new String(connSecServer.getBytes(2)));
            
            int index = 3;
            for (int i = 0; i < signerNo; i++) {
                SignerInfo signer = new SignerInfo(connSecServer.getBytes(index++));
                signerVector.add(signer);
            }
            //failed signers
            int failedNo = Integer.parseInt(new String(connSecServer.getBytes(index++)));
            for (int i = 0; i < failedNo; i++) {
                SignerInfo signer = new SignerInfo(connSecServer.getBytes(index++));
                failedVector.add(signer);
            }
            // The envelope is kept only when sign-value logging is on; the verify methods later
            // re-read it from the path or reuse the string.
            if(ClientEnv.isWritePKCS7SignValueLog)
            {
               this.envelop = envelop;
               this.byFile = byFile;
            }
        } finally {
            ClientEnv.returnConnection("sec", connSecServer);
        }
    }
    /**
     * Wraps data in an in-memory zip archive holding one entry called name; finish writes the
     * archive's closing records into baos so its bytes form a complete archive.
     */
    private static byte[] zip(String name, byte[] data)
    throws ISecurityException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ZipOutputStream zos = new ZipOutputStream(baos);
            ZipEntry entry = new ZipEntry(name);
            zos.putNextEntry(entry);
            zos.write(data, 0, data.length);
            zos.finish();
        } catch (Exception ex) {
            throw new ISecurityOperationException("zip error:" + ex);
        }

        return baos.toByteArray();
    }
}
