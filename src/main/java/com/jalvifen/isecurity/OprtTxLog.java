package com.jalvifen.isecurity;

import com.jalvifen.isecurity.client.ClientConnection;
import com.jalvifen.isecurity.client.ClientEnv;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
* <p>Title: OprtTxLog</p>
* <p>Description: write tx log</p>
*/
public class OprtTxLog {
    /**
     * A single formatter is shared by every caller and every log thread. Each use must hold its
     * lock.
     */
    protected static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    /** write tx log at same thread (blocking execution, until writing finish)
     * @param dataContent byte[]
     * @param signerCert String
     * @param signValueB64 String : base64 encode string
     * @param procStts boolean : OK/NG
     * @param oprtType String
     * @param transId String
     * @throws ISecurityException
     */
    public static void write(byte[] dataContent, String signerCert, String signValueB64, boolean procStts, String oprtType, String transId) throws ISecurityException {
        // Defaults to blocking, so errors reach the caller.
        write(dataContent, signerCert, signValueB64, procStts, oprtType, transId, true);
    }
    /** write tx log
     * @param dataContent byte[]
     * @param signerCert String
     * @param signValueB64 String : base64 encode string
     * @param procStts boolean : OK/NG
     * @param oprtType String
     * @param transId String
     * @param throwErr boolean true for blocking execution, until writing finish and throw ISecurityException if error
     *                              false for create thread and disregard error when execute
     * @throws ISecurityException
     */
    public static void write(byte[] dataContent, String signerCert, String signValueB64, boolean procStts, String oprtType, String transId, boolean throwErr) throws ISecurityException {
        // With false, each call starts a new thread and returns at once, and errors are dropped.
        // dataContent is not copied, so the caller must not change the array afterwards.
        if(throwErr)write(dataContent, signerCert, signValueB64, procStts, oprtType, transId, 4023);
        else new TxLogThread(dataContent, signerCert, signValueB64, procStts, oprtType, transId, 4023).start();
    }
    /** write FEDI tx log at same thread (blocking execution, until writing finish)
     * @param dataContent byte[]
     * @param signerCert String
     * @param signValueB64 String : base64 encode string
     * @param procStts boolean : OK/NG
     * @param oprtType String
     * @param transId String
     * @throws ISecurityException
     */
    public static void writeFEDI(byte[] dataContent, String signerCert, String signValueB64, boolean procStts, String oprtType, String transId) throws ISecurityException {
        writeFEDI(dataContent, signerCert, signValueB64, procStts, oprtType, transId, true);
    }
    /** write FEDI tx log
     * @param dataContent byte[]
     * @param signerCert String
     * @param signValueB64 String : base64 encode string
     * @param procStts boolean : OK/NG
     * @param oprtType String
     * @param transId String
     * @param throwErr boolean true for blocking execution, until writing finish and throw ISecurityException if error
     *                              false for create thread and disregard error when execute
     * @throws ISecurityException
     */
    public static void writeFEDI(byte[] dataContent, String signerCert, String signValueB64, boolean procStts, String oprtType, String transId, boolean throwErr) throws ISecurityException {
        // Same as write except for operation code 8058.
        if(throwErr) write(dataContent, signerCert, signValueB64, procStts, oprtType, transId, 8058);
        else new TxLogThread(dataContent, signerCert, signValueB64, procStts, oprtType, transId, 8058).start();
    }
    private static void write(byte[] dataContent, String signerCert, String signValueB64, boolean procStts, String oprtType, String transId, int txType) throws ISecurityException {
        String now_dttm;
        // SimpleDateFormat is not thread-safe and is shared with log threads
        synchronized (sdf) {
            now_dttm = sdf.format(new Date());
        }
        // Status is sent as "0" for OK and "1" for NG.
        String stts = procStts ? "0" : "1";
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            // Clears parameters left on the pooled connection.
            conn.clearParameters();
            // The server reads parameters by position in this order: time, data, signer
            // certificate, signature, status, type, transaction id.
            conn.addBytes(now_dttm.getBytes());
            conn.addBytes(dataContent);
            // Only signerCert is defaulted. A null in any other String field raises
            // NullPointerException, which the Throwable catch turns into ISecurityException.
            if(signerCert==null) signerCert = "";
            conn.addBytes(signerCert.getBytes());
            conn.addBytes(signValueB64.getBytes());
            conn.addBytes(stts.getBytes());
            conn.addBytes(oprtType.getBytes());
            conn.addBytes(transId.getBytes());
            conn.execute(txType);
        }
        catch(ISecurityException err) {
            System.out.println("isecurity write tx log ISecurityException:"+err);
            // ISecurityException is rethrown unchanged; any other error is wrapped with only its
            // message.
            throw err;
        }
        catch(Throwable err) {
            err.printStackTrace();
            System.out.println("isecurity write tx log err:"+err);
            throw new ISecurityException("write txlog err:"+err.getMessage());
        }
        finally {
        	ClientEnv.returnConnection("cert", conn);
        }
    }
    /**
     * Holds the arguments until the thread runs. References are kept, not copies.
     */
    static class TxLogThread extends Thread {
        byte[] dataContent;
        String signerCert;
        String signValueB64;
        boolean procStts;
        String oprtType;
        String transId;
        int txType;
        TxLogThread(byte[] dataContent, String signerCert, String signValueB64, boolean procStts, String oprtType, String transId, int txType){
            this.dataContent = dataContent;
            this.signerCert = signerCert;
            this.signValueB64 = signValueB64;
            this.procStts = procStts;
            this.oprtType = oprtType;
            this.transId = transId;
            this.txType = txType;
        }
        public void run() {
            try {
                // The failure is already printed inside write, and nothing is reported back to the
                // caller.
                OprtTxLog.write(dataContent, signerCert, signValueB64, procStts, oprtType, transId, txType);
            }
            catch(Throwable err) {}
        }
    }
}
