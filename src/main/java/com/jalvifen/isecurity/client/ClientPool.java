package com.jalvifen.isecurity.client;

import com.jalvifen.isecurity.ISecurityException;
import com.jalvifen.isecurity.util.Des;
import com.jalvifen.isecurity.util.Log;
import com.jalvifen.isecurity.SecurityUtil;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

/*
 * The class handles the i-Security client connections between a client
 * application and one i-Security server.
 * 
 * Each ClientPool reads its parameters from the "server.<pool_name>.xxx" and
 * "socket.<pool_name>.xxx" properties of the Resource Bundle in its
 * constructor. ClientPool will get one connection from the pool if one is free,
 * or create new ones and add them to the pool if the current connection count
 * is smaller than the maximum value specified in the property "maxConnections".
 * When no connection is free and the count has already reached the maximum, it
 * waits a moment and tries again a few times before giving up. All established
 * i-security server connections are maintained by the pool and closed when the
 * pool is closed.
 */
public class ClientPool {
	// ////////////////////////////////////////////////////////
	// ** attribute sections **

	// challenge response code and fit status
	public static final byte CHALLENGE_RESPONSE_YET = 0;

	public static final byte CHALLENGE_RESPONSE_OK = 1;

	public static final byte CHALLENGE_RESPONSE_FAIL = 6;

	// the pool SW status byte code
	public static final byte POOL_NORMAL = 'q';// 113

	public static final byte POOL_SERVER_BUSY = 'u';// 117

	public static final byte POOL_NO_CONNECTION = 'v'; // 118

	// message of a server that does not know the HELLO operation
	private static final String SERVER_NO_HELLO_KEYWORD = "No such operation - 182";

	// messages of a server rejecting the challenge response
	private static final String SERVER_CHALLENGE_RESPONSE_FAIL_WRONG_VERSION = "API 版本與 Server 不符！";

	private static final String SERVER_CHALLENGE_RESPONSE_FAIL_ID_INVALID = "無此 API 使用者！";

	// message of a server that has reached its thread limit
	private static final String SERVER_THREAD_REACH_LIMIT_KEYWORD = "server thread reach limit";

	private String poolName = null; // associated with server.<name> property group

	private String usingPropName = null; // name of the property actually used

	private String serverIP = null; // the server IP which the pool connects to

	private int serverPort; // the server port which pool connects to

	private int socketTimeOut = 3000; // socket time out in mill seconds

	private int maxConnections; // maximun connections session

	private int iniConnections; // initial allocated connections

	private int incConnections; // increased connections per growth

	private int iGetPoolConnInternalWait = 300; // wait when no free connection

	private byte challengeResponseStatus = CHALLENGE_RESPONSE_YET; // Byte code

	private byte poolStatus = POOL_NO_CONNECTION;

	private boolean isServerKnowHello = ClientEnv.isDoHELLO();

	// sync holding

	private HashMap connectionPool = null; // connection -> busy flag

	private Log log = null;

	// ////////////////////////////////////////////////////////
	// ** method sections **

	public ClientPool(String name, String propName, ResourceBundle bundle) {
		log = new Log("isec" + Log.getLogFileNameGap() + name,
				"ClientPool-" + propName);
		// save the property name
		String sevInitKey = "server." + name;
		String sktInitKey = "socket." + name;
		poolName = name;
		usingPropName = propName;
		// setup target server ip address
		serverIP = bundle.getString(sevInitKey + ".ipAddress");
		// setup target server listen port
		serverPort = Integer.parseInt(bundle.getString(sevInitKey
				+ ".listenPort").trim());
		// setup time out (unit Second in property files)
		socketTimeOut = Integer.parseInt(
				bundle.getString(sevInitKey + ".soTimeoutSec").trim()) * 1000;
		// setup maximum connections for this pool
		maxConnections = Integer.parseInt(bundle.getString(
				sktInitKey + ".maxConnections").trim());
		// setup initial allocated connections for this pool
		iniConnections = Integer.parseInt(bundle.getString(
				sktInitKey + ".iniConnections").trim());
		// setup increased connections for this pool
		incConnections = Integer.parseInt(bundle.getString(
				sktInitKey + ".incConnections").trim());
		// setup SERVER HELLO
		try {
			if (bundle.getString("server.connect.hello").trim().equalsIgnoreCase(
					"false")) {
				isServerKnowHello = false;
			}
		} catch (Exception e) {
		}
		// allocate pool memory
		connectionPool = new HashMap(iniConnections, incConnections);
	}

	/**
	 * build a connection and say hello to the server if it knows the HELLO
	 * operation
	 * 
	 * @return ClientConnection the connected connection to the server
	 */

	protected ClientConnection buildNewConnection() throws ISecurityException {
		// setup target server ip address
		ClientConnection newConn = new ClientConnection(poolName, usingPropName,
				serverIP, serverPort, socketTimeOut);
		if (isServerKnowHello) {
			try {
				newConn.clearParameters();
				newConn.addBytes(ClientEnv.getLoginId().getBytes());
				newConn.addBytes(ClientEnv.FILE_VERSION.getBytes());
				newConn.execute(182);
			} catch (Exception e) {
				if (e.getMessage().indexOf(SERVER_NO_HELLO_KEYWORD) == -1) {
					throw new ISecurityException("Create connection fail: "
							+ e.getMessage());
				}
				isServerKnowHello = false;
				log.debug("buildNewConnection", "OP_HELLO fail in server["
						+ poolName + "][" + usingPropName + "]: "
						+ e.getMessage());
			}
		}

		newConn.clearParameters();
		return newConn;
	}

	/**
	 * perform the challenge response with the server
	 */
	public void challengeResponse() throws ISecurityException {
		if (challengeResponseStatus != CHALLENGE_RESPONSE_YET) {
			return;
		}

		ClientConnection conn = null;
		String enc = null;
		String random = null;
		boolean isOK = false;
		byte[] bKey = ClientEnv.getLoginPwd();
		String m = "challengeResponse";

		// Challenge response.
		random = String.valueOf(new SecureRandom().nextDouble() * 10).substring(0, 8);
		enc = new String(SecurityUtil.bin2Hex(Des.encrypt(bKey, random.getBytes())));
		try {
			// call this first to initialize the conn variable..
			conn = getPoolConnection();
			// Send username, random and encrypted random to server.
			conn.addBytes(ClientEnv.getLoginId().getBytes());
			conn.addBytes(random.getBytes());
			conn.addBytes(enc.getBytes());
			conn.addBytes(ClientEnv.VERSION.getBytes());
			conn.execute(180);

			isOK = (new Boolean(new String(conn.getBytes(1)))).booleanValue();
			if (isOK == true) {
				challengeResponseStatus = CHALLENGE_RESPONSE_OK;
				poolStatus = POOL_NORMAL;
			} else {
				challengeResponseStatus = CHALLENGE_RESPONSE_FAIL;
				log.error(m, "fail to challenge response with server["
						+ poolName + "]prop[ " + usingPropName + "]");
			}
		} catch (ISecurityException ise) {
			log.error(m, "exception : " + ise.getMessage());
			try {
				isOK = (new Boolean(new String(conn.getBytes(1)))).booleanValue();
			} catch (Exception e) {
			}
			if (!isOK) {
				if (ise.getMessage().indexOf(
						SERVER_CHALLENGE_RESPONSE_FAIL_WRONG_VERSION) != -1
						|| ise.getMessage().indexOf(
								SERVER_CHALLENGE_RESPONSE_FAIL_ID_INVALID) != -1) {
					challengeResponseStatus = CHALLENGE_RESPONSE_FAIL;
				}
			}
			throw ise;
		} finally {
			log.debug("challengeResponse", " result : "
					+ getChallengeResponseCodeMsg(challengeResponseStatus));
			returnConnection(conn);
		}
	}

	/**
	 * handle the number of available connections, and create new ones if the
	 * count is smaller than the initial count, or close idle connections if
	 * the count is bigger than the initial count
	 */
	protected synchronized void checkPool() {
		if (challengeResponseStatus == CHALLENGE_RESPONSE_FAIL) {
			return;
		}
		if (connectionPool == null) {
			connectionPool = new HashMap(iniConnections, incConnections);
			poolStatus = POOL_NO_CONNECTION;
			return;
		}
		String m = "\tcheck(" + serverPort + ")\t";
		log.debug(m, "pool[" + poolName + "]prop[" + usingPropName
				+ "] start.. bldConnections[" + connectionPool.size()
				+ "]status[" + poolStatus + "]");
		long millis_s = System.currentTimeMillis();
		int checked_count = 0;
		int reconnect_count = 0;
		int verify_bad_count = 0;
		int crash_count = 0;

		// check for connection alive for pool and remove unnecessary
		// connection
		// connections rebuilt during the iteration, added to the pool after it
		HashMap rebuiltConns = new HashMap();
		Iterator enuConn = connectionPool.keySet().iterator();
		while (enuConn.hasNext()) {
			ClientConnection conn = (ClientConnection) enuConn.next();
			Boolean b = (Boolean) connectionPool.get(conn);
			checked_count++;
			// if the connection is busy, then check its timeout and continue
			if (b.equals(Boolean.TRUE)) {
				if (conn.isLastActionExpired(socketTimeOut)) {
					conn.close();
					enuConn.remove();

					log.debug(m, "pool[" + poolName + "]prop[" + usingPropName
							+ "] conn(" + checked_count + ")["
							+ conn.hashCode() + "] socket timeout.");
					ClientConnection newConn = null;
					try {
						newConn = this.buildNewConnection();
						rebuiltConns.put(newConn, Boolean.FALSE);
						log.debug(m, "pool[" + poolName + "]prop["
								+ usingPropName + "] conn(" + checked_count
								+ ")[" + newConn.hashCode() + "] reBuild.");
					} catch (ISecurityException e) {
						log.debug(m, "pool[" + poolName + "]prop["
								+ usingPropName + "] conn(" + checked_count
								+ ")[" + conn.hashCode()
								+ "] reBuild, exception:" + e.getMessage());
					}
				}
				if (conn.isCrash()) {
					crash_count++;
				}
				continue;
			}

			// if the connections are more than default,
			// then check if it is idle too long
			if (connectionPool.size() > iniConnections) {
				// if the conntion idle too long, close it
				if (b.equals(Boolean.FALSE)
						&& conn.isLastActionExpired(ClientEnv.getIdleConnectionTimeout())) {
					log.debug(m, "pool[" + poolName + "]prop[" + usingPropName
							+ "] conn(" + checked_count + ")["
							+ conn.hashCode() + "] close.");
					enuConn.remove();
					conn.close();
					continue;
				}
			}
			// if the connection is free, then verify its connection
			try {
				conn.clearParameters();
				conn.verifySocket();
				log.debug(m, "pool[" + poolName + "]prop[" + usingPropName
						+ "] conn(" + checked_count + ")[" + conn.hashCode()
						+ "] good.");
				conn.clearParameters();
			} catch (Exception ex) {
				log.debug(m, "pool[" + poolName + "]prop[" + usingPropName
						+ "] conn(" + checked_count + ")[" + conn.hashCode()
						+ "] bad. ex:" + ex);
				verify_bad_count++;
				try {
					log.debug(m, "pool[" + poolName + "]prop[" + usingPropName
							+ "] conn(" + checked_count + ")["
							+ conn.hashCode() + "] reConnect..");

					conn.reConnect();
					conn.verifySocket();
					conn.clearParameters();

					log.debug(m, "pool[" + poolName + "]prop[" + usingPropName
							+ "] conn(" + checked_count + ")["
							+ conn.hashCode() + "] reConnect done..");
					reconnect_count++;
				} catch (Exception ex1) {
					log.info(m, "pool[" + poolName + "]prop[" + usingPropName
							+ "] conn(" + checked_count + ")["
							+ conn.hashCode() + "] reConnect ex:" + ex1);
					enuConn.remove();
					conn.close();
				}
			}
		}
		connectionPool.putAll(rebuiltConns);

		while (iniConnections > connectionPool.size()) {
			ClientConnection iniConn = null;
			try {
				iniConn = this.buildNewConnection();
				connectionPool.put(iniConn, Boolean.FALSE);
				log.debug(m, "pool[" + poolName + "]prop[" + usingPropName
						+ "] conn(" + checked_count + ")[" + iniConn.hashCode()
						+ "] build connection to fit initial needs.");
			} catch (ISecurityException e) {
				// if first fail, re-build the connection once more
				try {
					iniConn = this.buildNewConnection();
					connectionPool.put(iniConn, Boolean.FALSE);
					log.debug(m, "pool[" + poolName + "]prop[" + usingPropName
							+ "] conn(" + checked_count + ")["
							+ iniConn.hashCode()
							+ "] build connection to fit initial needs.");
				} catch (ISecurityException e1) {
					log.debug(m, "pool[" + poolName + "]prop[" + usingPropName
							+ "] conn(" + checked_count
							+ ") build initial needs fail. ex:"
							+ e.getMessage());
					break;
				}
			}
		}
		if (connectionPool.size() == 0) {
			poolStatus = POOL_NO_CONNECTION;
		} else {
			poolStatus = POOL_NORMAL;
			isPause = false;

			if (challengeResponseStatus == CHALLENGE_RESPONSE_YET) {
				try {
					challengeResponse();
				} catch (Throwable e) {
					log.error(m, "challenge response fail: " + e.getMessage());
				}
			}
		}
		long millis_e = System.currentTimeMillis();
		log.info(m, "pool[" + poolName + "]prop[" + usingPropName
				+ "] end.. bldConnections[" + connectionPool.size() + "] check["
				+ connectionPool.size() + "] verify_bad[" + verify_bad_count
				+ "] reconnect[" + reconnect_count + "] crash[" + crash_count
				+ "] spent[" + ((millis_e - millis_s) / 1000.0) + "]");
	}

	/**
	 * close all connections one by one and drop the pool
	 */

	public void close() {
		log.info("close", "[" + poolName + "][" + usingPropName
				+ "]**********close()");

		if (connectionPool == null) {
			// not-created
			return;
		}
		Iterator conns = connectionPool.keySet().iterator();
		while (conns.hasNext()) {
			ClientConnection conn = (ClientConnection) conns.next();
			conn.close();
		}
		connectionPool.clear();
		connectionPool = null;
	}

	/**
	 * release all connections without closing the pool
	 */
	public void releaseAllConnection() {
		log.debug(" releaseAllConnection ", "pool[" + poolName + "]prop["
				+ usingPropName + "] start... bldConnections["
				+ connectionPool.size() + "]");
		Iterator enuConn = connectionPool.keySet().iterator();
		int i = 0;
		while (enuConn.hasNext()) {
			i++;
			ClientConnection conn = (ClientConnection) enuConn.next();
			enuConn.remove();
			conn.close();
			log.debug(" releaseAllConnection ", "pool[" + poolName + "]prop["
					+ usingPropName + "] conn(" + i + ")[" + conn.hashCode()
					+ "] release.");
		}
	}

	public byte getChallengeResponseStatus() {
		return challengeResponseStatus;
	}

	/**
	 * get a connection from the connection pool, doing the challenge response
	 * first if it has not been done yet
	 * 
	 * @exception com.jalvifen.isecurity.ISecurityException
	 * @return the connection object
	 */
	public ClientConnection getConnection() throws ISecurityException {
		if (challengeResponseStatus != CHALLENGE_RESPONSE_OK) {
			if (challengeResponseStatus == CHALLENGE_RESPONSE_YET) { // 尚未驗證過
				challengeResponse();
			}
			if (challengeResponseStatus != CHALLENGE_RESPONSE_OK) {
				// 驗證失敗
				throw new ISecurityException("the pool[" + poolName + "]prop["
						+ usingPropName + "] challenge response fail.");
			}
		}
		try {
			ClientConnection rtnConn = getPoolConnection();
			poolStatus = POOL_NORMAL;
			isPause = false;
			return rtnConn;
		} catch (ISecurityException isex) {
			// 假如連線不夠卻還打
			isPause = true;
			lPauseMS = System.currentTimeMillis();

			if (isex.getMessage().indexOf(SERVER_THREAD_REACH_LIMIT_KEYWORD) != -1) {
				poolStatus = POOL_SERVER_BUSY;
			}
			throw isex;
		}
	}

	/**
	 * get a connection from the connection pool
	 * 
	 * @exception com.jalvifen.isecurity.ISecurityException
	 *                if no free connection exists after a few tries
	 * @return the connection object
	 */
	private ClientConnection getPoolConnection() throws ISecurityException {
		String m = "\tgetPoolConnection(" + serverPort + ")\t";

		for (int trys = 0; trys < 3; trys++) {
			synchronized (this) {
				if (connectionPool.containsValue(Boolean.FALSE)) {
					// not busy yet
					Iterator conns = connectionPool.keySet().iterator();
					while (conns.hasNext()) {
						ClientConnection conn = (ClientConnection) conns.next();
						Boolean b = (Boolean) connectionPool.get(conn);
						if (b == Boolean.FALSE) {
							connectionPool.put(conn, Boolean.TRUE);
							// make sure parameter have clear
							conn.clearParameters();
							conn.setLastActionTime(System.currentTimeMillis());
							if (conn.isAvailable()) {
								return conn;
							}
							log.debug(m, "get unworkable conn["
									+ conn.hashCode()
									+ "], close it and find another one");
							conn.close();
							conns.remove();
						}
					} // while-end
				} else if (connectionPool.size() >= maxConnections) {
					// connectionPool cannot exceed maxConnections
					log.debug(m, "pool[" + poolName + "][" + usingPropName
							+ "] no free connection exist ["
							+ connectionPool.size() + "/" + maxConnections
							+ "], " + "wait " + iGetPoolConnInternalWait
							+ " millisecond");
				} else {
					// no free connection exist,
					// increase the size of connectionPool
					ClientConnection conn = null;
					for (int i = 0; i < incConnections; i++) {
						if (connectionPool.size() < maxConnections) {
							conn = buildNewConnection();
							connectionPool.put(conn, Boolean.FALSE);
						} else {
							break;
						}
					}
					if (conn != null) {
						connectionPool.put(conn, Boolean.TRUE);
						// make sure parameter have clear
						conn.clearParameters();
						conn.setLastActionTime(System.currentTimeMillis());
						return conn;
					}
				}
			}
			// wait a moment and try again to get a connection
			try {
				Thread.sleep(iGetPoolConnInternalWait);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (connectionPool.size() == 0) {
			throw new ISecurityException("no connection exist, "
					+ "please check property file and make sure i-Security servers are started.");
		}
		throw new ISecurityException("no free connection existed in property "
				+ usingPropName + ".");
	}

	public String getPoolName() {
		return poolName;
	}

	public String getUsingPropName() {
		return usingPropName;
	}

	protected boolean isWorkable() {
		if (connectionPool.size() <= 0) {
			poolStatus = POOL_NO_CONNECTION;
		}
		if (challengeResponseStatus != CHALLENGE_RESPONSE_OK) {
			return false;
		}
		if (poolStatus == POOL_NORMAL) {
			return true;
		}
		if (poolStatus == POOL_SERVER_BUSY) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * check if there is free connection exist
	 */
	public boolean hasFreeConnection() {
		return connectionPool.containsValue(Boolean.FALSE);
	}

	/**
	 * return a connection back to the pool; a connection not belonging to
	 * this pool is closed
	 * 
	 * @param returned
	 *            the connection object to be returned
	 */
	public void returnConnection(ClientConnection returned) {
		if (connectionPool == null) {
			// pool haven't been created
			return;
		}
		if (returned == null) {
			return;
		}
		synchronized (this) {
			if (connectionPool.containsKey(returned)) {
				// make sure parameter have clear
				returned.clearParameters();
				returned.setLastActionTime(System.currentTimeMillis());
				connectionPool.put(returned, Boolean.FALSE);

				log.debug("returnConnection", "connection["
						+ returned.hashCode() + "] reture to [" + poolName
						+ "][" + usingPropName + "]");

				return;
			}
		}
		// if this connection not in this pool, then release it
		returned.close();
	}

	/**
	 * pring out every conntion infos
	 */
	public void printConnectionInfo() {
		Iterator em = connectionPool.keySet().iterator();
		while (em.hasNext()) {
			ClientConnection conn = (ClientConnection) em.next();
			System.err.println("|conn(" + conn.hashCode() + ")("
					+ conn.getServerName() + ")(" + conn.getPropertyName()
					+ ")");
		}
	}

	/**
	 * get the size number of the pool
	 */
	public int getConnectionNumber() {
		return connectionPool == null ? 0 : connectionPool.size();
	}

	/**
	 * get the size of the number of free connections
	 */
	public int getFreeConnectionNumber() {
		if (connectionPool == null) {
			return 0;
		}

		int iFreeNo = 0;
		try {
			Iterator it = connectionPool.values().iterator();
			while (it.hasNext()) {
				if (Boolean.FALSE.equals(it.next())) {
					iFreeNo++;
				}
			}
		} catch (Exception e) {
			log.warn("getFreeConnectionNumber()", e.getMessage());
		}
		return iFreeNo;
	}

	private boolean isPause = false;

	private long lPauseMS = 0;

	/**
	 * return true if getting a connection failed within the last 30 seconds
	 */

	public boolean isPause() {
		if (isPause) {
			if (System.currentTimeMillis() - lPauseMS > 30000) {
				isPause = false;
			}
		}
		return isPause;
	}

	/**
	 * return the loading level of the pool: the number of busy connections,
	 * or Integer.MAX_VALUE if the pool is empty, paused or fully busy
	 */
	public int getLoadingLevel() {
		if (connectionPool == null) {
			return Integer.MAX_VALUE;
		}
		if (connectionPool.size() == 0) {
			return Integer.MAX_VALUE;
		}
		if (isPause()) {
			System.out.println(">>>>>>>>>is pause");
			return Integer.MAX_VALUE;
		}

		int iBusyNo = 0;
		try {
			Iterator it = connectionPool.values().iterator();
			while (it.hasNext()) {
				if (Boolean.TRUE.equals(it.next())) {
					iBusyNo++;
				}
			}
		} catch (Exception e) {
			log.warn("getBusyConnectionNumber()", e.getMessage());
		}
		if (maxConnections == iBusyNo) {
			System.out.println(">>>>>>>>>is reach max conn");
			return Integer.MAX_VALUE;
		}

		return iBusyNo;
	}

	/**
	 * get the size of the number of busy connections
	 */
	public int getBusyConnectionNumber() {
		if (connectionPool == null) {
			return 0;
		}

		int iBusyNo = 0;
		try {
			Iterator it = connectionPool.values().iterator();
			while (it.hasNext()) {
				if (Boolean.TRUE.equals(it.next())) {
					iBusyNo++;
				}
			}
		} catch (Exception e) {
			log.warn("getBusyConnectionNumber()", e.getMessage());
		}
		return iBusyNo;
	}

	public static String getChallengeResponseCodeMsg(byte bState) {
		if (bState == CHALLENGE_RESPONSE_YET) {
			return "尚未驗證"; // Challenge Response - YET"
		} else if (bState == CHALLENGE_RESPONSE_OK) {
			return "驗證成功"; // Challenge Response - OK"
		} else if (bState == CHALLENGE_RESPONSE_FAIL) {
			return "驗證失敗"; // Challenge Response - FAIL"
		} else {
			return "不明";
		}
	}

	/**
	 * get the maximum connections of the pool
	 */
	public int getMaxConnections() {
		return maxConnections;
	}
}
