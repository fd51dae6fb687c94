/*
 * Wraps one socket to a security server. Callers add positional byte or file-path parameters, call
 * execute with an action ID, and then read results by 1-based index from the same parameter list.
 * execute turns any returned action ID of 100 or less into the matching exception, taking the
 * error text from result 1. When checkRetryOrThrow allows a retry, the connection marks itself
 * crashed. It then borrows other connections from ClientEnv, skipping property names already
 * tried, and replays a saved copy of the action and parameters until one succeeds or ten minutes
 * have passed since the call began.
 */
package com.jalvifen.isecurity.client;

import com.jalvifen.isecurity.ISecurityAlgorithmException;
import com.jalvifen.isecurity.ISecurityCertNotFoundException;
import com.jalvifen.isecurity.ISecurityCryptoException;
import com.jalvifen.isecurity.ISecurityDataNotFoundException;
import com.jalvifen.isecurity.ISecurityDownloadFormatException;
import com.jalvifen.isecurity.ISecurityException;
import com.jalvifen.isecurity.ISecurityExpiredException;
import com.jalvifen.isecurity.ISecurityFileNotFoundException;
import com.jalvifen.isecurity.ISecurityFormatException;
import com.jalvifen.isecurity.ISecurityInputFormatException;
import com.jalvifen.isecurity.ISecurityIssuerNotFoundException;
import com.jalvifen.isecurity.ISecurityIssuerVerifyException;
import com.jalvifen.isecurity.ISecurityKeyExistException;
import com.jalvifen.isecurity.ISecurityKeyLengthException;
import com.jalvifen.isecurity.ISecurityKeyNotFoundException;
import com.jalvifen.isecurity.ISecurityKeyPairNotMatchException;
import com.jalvifen.isecurity.ISecurityKeyTypeException;
import com.jalvifen.isecurity.ISecurityMemoryException;
import com.jalvifen.isecurity.ISecurityNoPrivateKeyException;
import com.jalvifen.isecurity.ISecurityNoPublicKeyException;
import com.jalvifen.isecurity.ISecurityNotRegisterException;
import com.jalvifen.isecurity.ISecurityOperationException;
import com.jalvifen.isecurity.ISecurityOthersException;
import com.jalvifen.isecurity.ISecurityParameterException;
import com.jalvifen.isecurity.ISecurityPasswordException;
import com.jalvifen.isecurity.ISecurityReferenceValidException;
import com.jalvifen.isecurity.ISecurityRevokedException;
import com.jalvifen.isecurity.ISecuritySignatureValidException;
import com.jalvifen.isecurity.ISecuritySuspendException;
import com.jalvifen.isecurity.ISecurityTemplateFormatException;
import com.jalvifen.isecurity.ISecurityURLException;
import com.jalvifen.isecurity.ISecurityUploadFormatException;
import com.jalvifen.isecurity.ISecurityVerifyException;
import com.jalvifen.isecurity.Parameter;
import com.jalvifen.isecurity.util.Log;

import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Client端連線物件。<br>
 * 此物件必須透過ClientEnv物件取得。 <br>
 */
public class ClientConnection {
  //定義連線狀態
  public static final byte CONN_INIT = 1;
  /**
   * CONN_NORMAL has the same value 1 as CONN_INIT, so isAvailable cannot tell the two apart; only
   * CLOSED (6) and CRASH (7) make it return false.
   */
  public static final byte CONN_NORMAL = 1;
  public static final byte CONN_CLOSED = 6;
  public static final byte CONN_CRASH = 7;
  /**
   * 下列錯誤訊息所用的編碼。
   */
  private static final String DEFAULT_MSG_ENCODING = "big5";
  /**
    * socket物件
   */
  private ClientSocket conn = null;
  /**
    * 回傳或送出之參數列
   */
  private ArrayList parms = null;
  /**
    * 執行的 Action ID
   */
  private int connActionID = 0;
  /**
    * 記錄最後使用時間
   */
  private long lastActionTime;
  /**
    * Method 使用之Port number
   */
  private int port = 0;
  /**
    * Client 定義SERVER名稱
   */
  private String serverName = null;
  /**
    * Client 定義SERVER使用之設定檔
   */
  private String propName = null;
  /**
    * connection的status
   */
  private byte connStatus = CONN_INIT;
  /**
    * log 物件
   */
  private Log log = null;

  /**
   * 建構式。
   * @param svrName String
   * @param prop String
   * @param ip String
   * @param port int
   * @param soTOMSec int
   * @throws ISecurityException
   */
  protected ClientConnection(String svrName, String prop, String ip, int port,
                             int soTOMSec) throws ISecurityException {
    // The log name gets the server name appended only under LOG_EACH_CHECKPOOL_EACH_CONN; in every
    // other mode all connections share one log name.
    String logAppendName = "";
    if (ClientEnv.getLogMode() == ClientEnv.LOG_EACH_CHECKPOOL_EACH_CONN) {
      logAppendName = Log.getLogFileNameGap() + svrName;
    }
    log = new Log("isec" + Log.getLogFileNameGap() + "conn" + logAppendName,
                  "ClientConnection");
    // The socket is built before any field is set, so if it throws, no half-initialised connection
    // is returned; this object's hash code is passed along as its identifier.
    conn = new ClientSocket(svrName, prop, ip, port, soTOMSec, this.hashCode());
    this.port = port;
    this.serverName = svrName;
    this.propName = prop;
    this.parms = new ArrayList();
    this.lastActionTime = System.currentTimeMillis();
    // Status becomes NORMAL only after the socket and parameter list exist.
    this.connStatus = CONN_NORMAL;
  }

  /**
   * 執行Action。
   * @param action int
   * @throws ISecurityException
   */
  public void execute(int action) throws ISecurityException {
    this.connActionID = action;
    // This timestamp also bounds the retry loop below, because isLastActionExpired measures from
    // it: all retries together get at most ten minutes from this moment.
    lastActionTime = System.currentTimeMillis();

    String m = "[" + this.serverName + "][" + this.propName + "]conn[" +
        this.hashCode() + "]port[" + this.port + "] action[" + connActionID +
        "]";

    long beforeExecute = 0l;

    // parms is null only after close(), so a closed connection fails here with a plain
    // ISecurityException, before the CLOSED status check below that would lead to a retry.
    if (this.parms == null) {
      throw new ISecurityException("conn(" + this.hashCode() + ") parms is null");
    }
    if (this.connActionID == 119) {
      throw new ISecurityException("The ActionID is invalid !");
    }
    //#寫入交易紀錄Log, 未啟用時不執行。
    if ((this.connActionID == 4023 || this.connActionID == 8058) && !ClientEnv.isWriteTxLog) {
      return;
    }

    //#暫存 action ID 及 複製參數到變數中，供重試使用。
    int tmpActionID = connActionID;
    // A shallow snapshot of the inputs is taken before the call, because the same list is read
    // back as results afterwards; each retry replays a fresh clone of this snapshot.
    ArrayList tmpParms = (ArrayList) parms.clone();

    //#檢查Connection是否為可用的。
    try {

      // A closed status is raised as InterruptedIOException so it goes through the retry path. Its
      // message lacks "Read timed out", so checkRetryOrThrow reaches its final branch and treats
      // it as retryable.
      if (this.connStatus == CONN_CLOSED) {
        throw new InterruptedIOException("connection status is CLOSED");
      }

      log.info(m, "execute socket[" + conn.hashCode() + "]...");
      beforeExecute = System.currentTimeMillis();
      conn.execute(this.connActionID, this.parms);
      // The socket's returned action ID replaces the requested one; checkActionResult treats
      // values above 100 as success, and getActionId exposes this value.
      this.connActionID = conn.getAction();
      log.debug(m,
                "actID[" + this.connActionID + "] checkActionResult start");
      checkActionResult(this.connActionID);
      log.info(m, "actID[" + this.connActionID +
               "] checkActionResult operation successful (spent " +
               (System.currentTimeMillis() - beforeExecute) +
               " milliseconds)");
    }
    catch (Throwable et) {
      boolean retrySuccess = false;
      // The action ID is reset to 1 (CONN_INIT) while recovery runs.
      this.connActionID = CONN_INIT;
      log.error(m,
                "checkActionResult, (spent " +
                (System.currentTimeMillis() - beforeExecute) +
                " milliseconds) Throwable:" + et.getMessage());
      // Non-retryable errors leave execute here as an exception; if this returns normally, the
      // error is retryable and the loop below starts.
      checkRetryOrThrow(et, m);

      /* 重新從Pool中取Connection，直到逾時(排除之前試過的) */
      HashMap mapUseSrv = new HashMap();
      mapUseSrv.put(this.propName, et.getMessage());

      // Property names already tried are excluded when ClientEnv picks the next connection; the
      // first one is this connection's own.
      ArrayList vecUsedSrv = new ArrayList();
      vecUsedSrv.add(this.propName);

      ClientConnection otherConn = null;
      // Marking this connection crashed makes isCrash true and isAvailable false, which is how its
      // failure is exposed outside execute.
      this.connStatus = CONN_CRASH;
      // A do-while runs at least one retry pass, even if the ten-minute window has already passed.
      do {
        if (otherConn != null) {
          ClientEnv.returnConnection(serverName, otherConn);
        }
        try {
          //#依設定的Server數量決定取得Connection的方式
          if (ClientEnv.getSetupServerSize() > 1) {
            otherConn = ClientEnv.getConnectionFromAnotherProperty(serverName,
                vecUsedSrv,
                true, true);
          }
          else {
            otherConn = ClientEnv.getConnectionFromAnotherProperty(serverName,
                vecUsedSrv,
                false, true);
          }
        }
        catch (ISecurityException isex) {
          log.error(m,
                    "retry exception, during get connection [" +
                    isex.getMessage() + "], last exception:" +
                    et.getMessage());
          throw new ISecurityException("retry fail, last exception:" +
                                       et.getMessage());
        }
        // The new property name is recorded so the next pass will not pick it again.
        vecUsedSrv.add(otherConn.propName);
        this.connActionID = tmpActionID;
        // A fresh clone is used so that a failed pass cannot alter tmpParms for later passes.
        this.parms = (ArrayList) tmpParms.clone();
        //再送執行。若成功停止迴圈，失敗仍在迴圈中重試。
        try {
          log.info(m,
                   "retry execute socket[" + otherConn.conn.hashCode() +
                   "]...");
          beforeExecute = System.currentTimeMillis();
          // The request runs on the borrowed socket but with this connection's list and hash code,
          // so results land in this.parms, where the caller's getBytes reads them.
          otherConn.conn.execute(this.connActionID, this.parms, this.hashCode());
          this.connActionID = otherConn.conn.getAction();
          log.debug(m,
                    "retry actID[" + otherConn.connActionID +
                    "] checkActionResult start");
          checkActionResult(this.connActionID);
          log.info(m,
                   "retry actID[" + otherConn.connActionID +
                   "] checkActionResult operation successful (spent " +
                   (System.currentTimeMillis() - beforeExecute) +
                   " milliseconds)");
          // retrySuccess together with break is the only normal way out besides the timeout; the
          // finally block still returns the borrowed connection.
          retrySuccess = true;

          break;
        }
        catch (Throwable et2) {
          this.connActionID = CONN_INIT;
          log.error(m,
                    "retry checkActionResult, (spent " +
                    (System.currentTimeMillis() - beforeExecute) +
                    " milliseconds) Throwable:" + et2.getMessage());
          // With several servers, retryable errors mark the borrowed connection crashed and the
          // loop tries another. With a single server, any retry failure ends execute:
          // ISecurityException is rethrown as is, and anything else is wrapped after its stack
          // trace is printed.
          if (ClientEnv.getSetupServerSize() > 1) {
            checkRetryOrThrow(et2, m);
            if (otherConn != null) {
              otherConn.connStatus = CONN_CRASH;
            }
          }
          else {
            if (et2 instanceof ISecurityException) {
              throw (ISecurityException) et2;
            }
            et2.printStackTrace();
            throw new ISecurityException(et2.getMessage());
          }
        }
        finally {
          // Every pass, whether it succeeded or failed, gives the borrowed connection an empty
          // parameter list and returns it to the pool.
          if (otherConn != null) {
            otherConn.parms = new ArrayList();
            ClientEnv.returnConnection(this.serverName, otherConn);
          }
        }
      }
      while (! this.isLastActionExpired(1000 * 60 * 10));
      // Reaching here without success means the time window ran out; the message reports the first
      // failure, not the last.
      if (! retrySuccess) {
        throw new ISecurityException(
            "operation fail during retry, last exception:" + et.getMessage());
      }
    }
  }

  /**
   * 檢查錯誤代碼與訊息是否需要重新嚐試執行。
   * @param et Throwable
   * @param um String
   * @throws ISecurityException
   */
  private void checkRetryOrThrow(Throwable et, String um) throws
      ISecurityException {
    // Returning normally means retry is allowed, while throwing ends execute. Only
    // FileNotFoundException and ISecurityExceptions outside the listed messages are thrown. A
    // SocketException or InterruptedIOException with any other message still falls through to the
    // final branch and is retried.
    String m = um + " checkRetryOrThrow";
    if (et instanceof FileNotFoundException) {
      log.warn(m, "FileNotFoundException :" + et.getMessage());
      // A missing file is converted to the library's own exception type and is never retried.
      throw new ISecurityFileNotFoundException(et.getMessage());
    }
    else if (et instanceof ISecurityCryptoException) {
      // This is checked before the general ISecurityException branch, so crypto exceptions are
      // retried whatever their message.
      log.warn(m, "ISecurityCryptoException :" + et.getMessage());
    }
    else if (et instanceof SocketException &&
             et.getMessage().indexOf("There is no process to read data written to a pipe") !=
             -1) {
      log.warn(m, "SocketException :" + et.getMessage());
    }
    else if ( et instanceof InterruptedIOException &&
             et.getMessage().indexOf("Read timed out") != -1 ) {
      log.warn(m, " InterruptedIOException :" + et.getMessage());
    }
    else if (et instanceof ISecurityException) {
      log.warn(m, "ISecurityException :" + et.getMessage());
      // Only ISecurityExceptions whose text contains one of the four fragments below are
      // retryable; for example, "Vendor defined error 12" is retried, while "Bad password" is
      // rethrown.
      String msg = et.getMessage();
      //下列訊息視為可重試的錯誤, 其餘則拋出.
      if (msg.indexOf("A JSAFE_Session object is not available") != -1
          || msg.indexOf("Vendor defined error") != -1
          || msg.indexOf("ContentInfo.SIGNED_DATA create error") != -1
          || msg.indexOf("Key not set to RSA private.") != -1
          ) {
        ;
      }
      else if (et instanceof ISecurityException) {
        throw (ISecurityException) et;
      }
      else {
        throw new ISecurityException(et.getMessage());
      }
    }
    else if (et instanceof OutOfMemoryError) {
      log.warn(m, "OutOfMemoryError");
    }
    else {
      log.warn(m, "Throwable:" + et.toString());
    }
    log.debug(m, "can retry");
  }

  /**
   * 檢查action執行結果。
   * @param actID int
   * @throws ISecurityException
   */
  protected void checkActionResult(int actID) throws
      ISecurityException {
    //#action ID > 100表示執行成功。
    if (actID > 100) { /*OK */
      return;
    }

    /* Pull error message */
    String msg = "";
    try {
      // Result 1 holds the server's error text, decoded as big5. If no result exists or decoding
      // fails, the exception is caught and the message stays empty.
      msg = new String(getBytes(1), DEFAULT_MSG_ENCODING);
    }
    catch (Exception e) {
      log.warn("checkActionResult", "Encoding transform incorrect.");
    }

    /*exception*/
    if (actID == 1) { /*ISecurity*/
      // Codes 1 to 33 each map to one exception type, carrying the server's text as the message.
      // For example, actID 9 raises ISecurityExpiredException.
      throw new ISecurityException(msg);
    }
    else if (actID == 2) { /*ISecurityParameter*/
      throw new ISecurityParameterException(msg);
    }
    else if (actID == 3) { /*ISecurityMemory*/
      throw new ISecurityMemoryException(msg);
    }
    else if (actID == 4) { /*ISecurityOperation*/
      throw new ISecurityOperationException(msg);
    }
    else if (actID == 5) { /*ISecurityCertNotFound*/
      throw new ISecurityCertNotFoundException(msg);
    }
    else if (actID == 6) { /*ISecurityFormat*/
      throw new ISecurityFormatException(msg);
    }
    else if (actID == 7) { /*ISecurityIssuerNotFound*/
      throw new ISecurityIssuerNotFoundException(msg);
    }
    else if (actID == 8) { /*ISecurityIssuerVerify*/
      throw new ISecurityIssuerVerifyException(msg);
    }
    else if (actID == 9) { /*ISecurityExpired*/
      throw new ISecurityExpiredException(msg);
    }
    else if (actID == 10) { /*ISecurityNotRegister*/
      throw new ISecurityNotRegisterException(msg);
    }
    else if (actID == 11) { /*ISecuritySuspend*/
      throw new ISecuritySuspendException(msg);
    }
    else if (actID == 12) { /*ISecurityRevoked*/
      throw new ISecurityRevokedException(msg);
    }
    else if (actID == 13) { /*ISecurityNoPublicKey*/
      throw new ISecurityNoPublicKeyException(msg);
    }
    else if (actID == 14) { /*ISecurityNoPrivateKey*/
      throw new ISecurityNoPrivateKeyException(msg);
    }
    else if (actID == 15) { /*ISecurityKeyPairNotMatch*/
      throw new ISecurityKeyPairNotMatchException(msg);
    }
    else if (actID == 16) { /*ISecurityUploadFormat*/
      throw new ISecurityUploadFormatException(msg);
    }
    else if (actID == 17) { /*ISecurityDownloadFormat*/
      throw new ISecurityDownloadFormatException(msg);
    }
    else if (actID == 18) { /*ISecurityInputFormat*/
      throw new ISecurityInputFormatException(msg);
    }
    else if (actID == 19) { /*ISecurityTemplateFormat*/
      throw new ISecurityTemplateFormatException(msg);
    }
    else if (actID == 20) { /*ISecurityDataNotFound*/
      throw new ISecurityDataNotFoundException(msg);
    }
    else if (actID == 21) { /*ISecurityFileNotFound*/
      throw new ISecurityFileNotFoundException(msg);
    }
    else if (actID == 22) { /*ISecurityPassword*/
      throw new ISecurityPasswordException(msg);
    }
    else if (actID == 23) { /*ISecurityURL*/
      throw new ISecurityURLException(msg);
    }
    else if (actID == 24) { /*ISecurityCrypto*/
      throw new ISecurityCryptoException(msg);
    }
    else if (actID == 25) { /*ISecurityKeyType*/
      throw new ISecurityKeyTypeException(msg);
    }
    else if (actID == 26) { /*ISecurityAlgorithm*/
      throw new ISecurityAlgorithmException(msg);
    }
    else if (actID == 27) { /*ISecurityKeyLength*/
      throw new ISecurityKeyLengthException(msg);
    }
    else if (actID == 28) { /*ISecurityKeyNotFound*/
      throw new ISecurityKeyNotFoundException(msg);
    }
    else if (actID == 29) { /*ISecurityOthers*/
      throw new ISecurityOthersException(msg);
    }
    else if (actID == 30) { /*ISecurityKeyExist*/
      throw new ISecurityKeyExistException(msg);
    }
    else if (actID == 31) { /*ISecuritySignatureValid*/
      throw new ISecuritySignatureValidException(msg);
    }
    else if (actID == 32) { /*ISecurityReferenceValid*/
      throw new ISecurityReferenceValidException(msg);
    }
    else if (actID == 33) { /*ISecurityVerifyException*/
      // Only code 33 adds a prefix, "Verify Fail: ", to the message.
      throw new ISecurityVerifyException("Verify Fail: " + msg);
    }
    else { //ISecurityOthersException
      // Every other code of 100 or less, including 0, negative values and 34 to 100, becomes
      // ISecurityOthersException with the prefix "Other exception: ".
      throw new ISecurityOthersException("Other exception: " + msg);
    }
  }

  public void clearParameters() {
    // The same list holds inputs and, after execute, results, so this clears both; after close()
    // the list is null and this call throws.
    parms.clear();
  }

  /**
   * 增加參數(bytes)
   * @param data byte[]
   */
  public void addBytes(byte[] data) {
    // Parameters are positional: each call appends one entry, and the array is stored by
    // reference.
    Parameter obj = new Parameter();
    obj.parmType = Parameter.PARM_BYTES;
    obj.data = data;
    parms.add(obj);
  }

  /**
   * 增加參數(File path)
   * @param filePath String
   */
  public void addFilePath(String filePath) {
    Parameter obj = new Parameter();
    obj.parmType = Parameter.PARM_FILE;
    obj.filePath = filePath;
    parms.add(obj);
  }

  public int getActionId() {
    // After a successful execute this is the server's returned ID (above 100), or the borrowed
    // socket's ID if a retry succeeded.
    return connActionID;
  }

  public int getResultCount() {
    // Before execute this counts the queued inputs; after it, the returned results.
    return parms.size();
  }

  /**
   * 取得回傳值
   * @param index int
   * @throws ISecurityException
   * @return byte[]
   */
  public byte[] getBytes(int index) throws ISecurityException {
    // The index is 1-based: getBytes(1) reads element 0, and 0 or anything above the size raises
    // ISecurityException. For a file-path entry, data is whatever the Parameter holds.
    if (index < 1 || index > parms.size()) {
      log.error("getBytes", "Out of result data index range, requiring " +
                index + " from " + parms.size());
      throw new ISecurityException("Out of result data index range !");
    }
    Parameter obj = (Parameter) parms.get(index - 1);
    return obj.data;
  }

  /**
   * Test socket is ok or not
   * @throws ISecurityException
   */
  public void verifySocket() throws ISecurityException {
    conn.verifySocket();
  }

  /**
   * 關閉 connection
   */
  protected void close() {
    // Parameter clearing and socket closing are each wrapped separately so a failure in one, such
    // as clearing an already null list on a second close, still lets the other run and the status
    // be set.
    log.debug("[" + this.serverName + "][" + this.propName + "]conn[" +
              this.hashCode() + "]port[" + this.port + "] close",
              "connection closed directly");
    try {
      parms.clear();
      parms = null;
    }
    catch (Exception e) {}
    try {
      conn.close();
    }
    catch (Exception e) {}
    // CLOSED makes isAvailable false; execute will then fail at its parms null check.
    this.connStatus = CONN_CLOSED;
  }

  /**
   * 將 connection 歸回。
   */
  public void returnConnection() {
    try {
      // Any failure while handing the connection back to ClientEnv is silently ignored.
      ClientEnv.returnConnection(this);
    }
    catch (Exception ex) {
    }
  }

  /**
   * 重新連線
   * @throws ISecurityException
   */
  protected void reConnect() throws ISecurityException {
    conn.reConnect();
  }

  /**
   * finalize override function
   * @throws Throwable
   */
  protected void finalize() throws Throwable {
    // Because close() swallows its own errors, finalizing an already closed connection does not
    // throw.
    this.close();
    super.finalize();
  }

  /**
   * 檢查connection距最後一次執行是否已超過指定時間。
   * @param expiringLimit int
   * @return boolean
   */
  public boolean isLastActionExpired(int expiringLimit) {
    // The test is strictly greater than: with a limit of 600000 and exactly 600000 ms elapsed, the
    // result is false.
    long res = System.currentTimeMillis() - lastActionTime;
    if (res > expiringLimit) {
      return true;
    }
    else {
      return false;
    }
  }

  public String getServerName() {
    // This reads the name from the socket, not from the serverName field used in log prefixes and
    // pool calls.
    return conn.getServerName();
  }

  public String getPropertyName() {
    return conn.getPropertyName();
  }

  protected void setLastActionTime(long lastActionTime) {
    // Moving this time changes both expiry checks and the length of any retry window that is
    // already running.
    this.lastActionTime = lastActionTime;
  }

  protected boolean isAvailable() {
    return (this.connStatus == CONN_NORMAL);
  }

  protected boolean isCrash() {
    return (this.connStatus == CONN_CRASH);
  }

}
