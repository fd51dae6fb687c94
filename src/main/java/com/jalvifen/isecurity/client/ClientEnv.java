package com.jalvifen.isecurity.client;

import com.jalvifen.isecurity.ISecurityException;
import com.jalvifen.isecurity.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The class ClientEnv Hub of all 'iSecurity'...
 */

public class ClientEnv {
	public static final String	VERSION						= "0.93";						// what release
	public static final String	FILE_VERSION				= "10.2.23";					// file pack version.

	protected static final String	ERR_MSG_NO_FREE_CONN		= "no free conneciton exist!";
	public static final int		LOG_EACH_CHECKPOOL_ONE_CONN	= 0;				// In between check pool thread, if any client
																						// using any conn in client pool,
																						// place one log line for each client
	public static final int		LOG_EACH_CHECKPOOL_EACH_CONN	= 1;				// In between check pool thread, if any client
																						// using any conn in client pool,
																						// place one log line for each conn!
																						// This is more verbose! May generate
																						// large amount of logs.

	public static final String	PROPERTY_FILE_NAME			= "isecurity";

	public static final String	CERT_SERVER_ID				= "cert";						// Cert Engine ID
	public static final String	KEY_SERVER_ID				= "key";							// Key Engine ID
	public static final String	SEC_SERVER_ID				= "sec";							// Security Engine ID
	public static final String	KEY_BACKUP_SERVER_ID		= "key_backup";				// Key backup Engine ID
	public static final String	TCPIP_SERVER_ID			= "tcpip";						// TCPIP Engine ID
	public static final String	FEDISEC_SERVER_ID			= "fedisec";					// FEDI Engine ID
	public static boolean		isWriteTxLog				= true;							// write client log
	public static boolean		isWritePKCS7SignValueLog	= false;							// write pkcs7 log
	private static boolean		isHELLO						= true;
	private static boolean		isBalance					= false;
	private static Log			log							= null;
	private static HashMap		clientPools					= null;
	private static ArrayList	props						= new ArrayList();			// records server properties
	private static int			checkPoolInterval			= 0;							// check pool thread sleep time in milliseconds
	private static int			idleConnectionTimeout		= 30000;						// 1 or more connections in pool idle over XX
																						// milliseconds do swapping
	private static int			iGetConnectionTimeout		= 10000;						// the timeout value when do getConnection();
	private static boolean		sleepWhenServerBusy			= false;

	private static int			logMode						= LOG_EACH_CHECKPOOL_ONE_CONN;
	private static int			initialConnTimeoutMin		= 0;							// initial the connection minimal timeout,
																						// not to check for this config.

	private static String		loginid						= "";							// Client ID
	private static byte[]		loginpwd						= new byte[16];			// Client ID's pwd
	private static String		logfile						= "isecurity_api";			// Client log file.

	static {
		// If the bundle cannot be loaded it stays null, so every later getString throws, is
		// caught, and leaves that setting at its field default.
		ResourceBundle bundle = null;
		String m = " INIT ";
		log = new Log("ClientEnv");
		try {
			bundle = ResourceBundle.getBundle(PROPERTY_FILE_NAME);
		} catch (Exception ex) {
			String errMsg = "default property file " + PROPERTY_FILE_NAME + ".properties not found";
			System.out.println(errMsg);
			log.error(m, errMsg);
		}
		try {
			loginid = bundle.getString("server.connect.id").trim();
		} catch (Exception ex) {
			log.error(m, "Login ID does not exist, please check " + PROPERTY_FILE_NAME + ".properties");
		}
		try {
			// The password always fills exactly 16 bytes. Longer values are cut to their first 16
			// bytes, and shorter ones are padded with 0x00. For example, "abc" gives 3 bytes
			// followed by 13 zeros. The bytes use the platform default charset.
			byte bPswd[] = bundle.getString("server.connect.pswd").trim().getBytes();
			if (bPswd.length >= 16) {
				for (int i = 0; i < 16; i++) {
					loginpwd[i] = bPswd[i];
				}
			} else {
				for (int i = 0; i < bPswd.length; i++) {
					loginpwd[i] = bPswd[i];
				}
				for (int i = bPswd.length; i < 16; i++) {
					loginpwd[i] = 0x00;
				}
			}
		} catch (Exception ex) {
			log.warn(m, "No Login ID's password found");
		}
		try {
			// Only the exact word "false" (any case) turns this off. Any other value, or a missing
			// key, leaves it true.
			isHELLO = !bundle.getString("server.connect.regid").trim().equalsIgnoreCase("false");
		} catch (Exception ex) {
			// user don't write down the regid config, so use default: true;
		}
		try {
			logfile = bundle.getString("log.file.name").trim();
		} catch (Exception ex) {
			log.debug(m, "No api log name, using default '" + logfile + "'");
		}
		try {
			// Any value other than "TRUE" (any case) turns tx logging off.
			if (!bundle.getString("server.txlog").trim().equalsIgnoreCase("TRUE")) {
				isWriteTxLog = false;
			}
		} catch (Exception ex) {
			log.debug(m, "No WRITE TX LOG setting, default true");
		}
		try {
			if (bundle.getString("server.txlog.pkcs7").trim().equalsIgnoreCase("TRUE")) {
				isWritePKCS7SignValueLog = true;
			}
		} catch (Exception ex) {
			log.debug(m, "No WRITE PKCS7 LOG setting, default false");
		}
		try {
			// The value is given in minutes and stored in milliseconds, so 5 becomes 300000.
			// Values above 35791 overflow int.
			checkPoolInterval = Integer.parseInt(bundle.getString("pool.check.IntervalMin").trim()) * 60 * 1000; // millisecond.
		} catch (Exception ex) {
			log.debug(m, "No pool check interval, default 0");
		}
		try {
			// This runs after the minutes key and overrides it when present. Its value is taken as
			// milliseconds with no scaling, so 500 means half a second.
			checkPoolInterval = Integer.parseInt(bundle.getString("debug.pool.check.IntervalMin").trim()); // millisecond, for debug ONLY.
		} catch (Exception ex) {
		}
		try {
			sleepWhenServerBusy = bundle.getString("pool.sleepWhenServerBusy").trim().equalsIgnoreCase("true");
		} catch (Exception e) {
			// keep false.
		}
		try {
			if (!bundle.getString("server.txlog").trim().equalsIgnoreCase("TRUE")) {
				isWriteTxLog = false;
			}
		} catch (Exception ex) {
			log.debug(m, "No WRITE TX LOG setting, default true");
		}
		logMode = LOG_EACH_CHECKPOOL_ONE_CONN;
		try {
			// No range check is done here: any parsed int is kept. Unparseable or missing values
			// keep the default set above.
			logMode = Integer.parseInt(bundle.getString("log.mode").trim()); // LOG MODE.
		} catch (Exception ex) {
		}
		try {
			// This must follow both interval reads. While the interval is 0 the idle timeout keeps
			// its 30000 ms default. The key is in seconds, so 45 becomes 45000.
			if (checkPoolInterval != 0) { // only check when 'connection pool check time' is set!
				idleConnectionTimeout = 1000 * Integer.parseInt(bundle.getString("pool.check.IdleConnectionTimeoutSec").trim());
			}
		} catch (Exception ex) {
			log.debug(m, "No session idle timeout limit, default 30sec");
		}
		try {
			// The key is in seconds, so 15 becomes 15000 ms. A missing key keeps the 10000 ms
			// field value.
			iGetConnectionTimeout = 1000 * Integer.parseInt(bundle.getString("pool.conn.GetConnectionTimeoutSec").trim());
		} catch (Exception ex) {
			log.debug(m, "No get connection timeout limit, default 20sec");
		}
		try {
			// Despite the field name, the stored value is milliseconds: 2 minutes becomes 120000.
			initialConnTimeoutMin = 60000 * Integer.parseInt(bundle.getString("pool.check.InitialConnTimeoutMin").trim());
		} catch (Exception ex) {
			log.debug(m, "No minimal connection timeout limit, default 0");
		}
		// The primary property file name is always the first entry. Backup names follow in the
		// listed order, so "bk1, bk2" gives [isecurity, bk1, bk2]. Empty tokens are skipped and
		// duplicates are kept.
		props.add(PROPERTY_FILE_NAME);
		try {
			String pp = bundle.getString("backup.server").trim();
			StringTokenizer token = new StringTokenizer(pp, ",");
			while (token.hasMoreTokens()) {
				props.add(token.nextToken().trim());
			}
			log.info(m, "server(s) " + props.toString() + " info was detected. ");
			try {
				// This is read only when backup.server exists; otherwise balancing stays false.
				isBalance = bundle.getString("backup.server.balance").trim().equalsIgnoreCase("true");
			} catch (Exception e) {
			}
			log.debug(m, "backup server balance [" + isBalance + "]");
		} catch (Exception ex) {
			// no backup parameter, use default.
		}
		String[] ids = new String[] {
				CERT_SERVER_ID, SEC_SERVER_ID, KEY_SERVER_ID, TCPIP_SERVER_ID, KEY_BACKUP_SERVER_ID, FEDISEC_SERVER_ID
		};
		clientPools = new HashMap();
		for (int i = 0; i < ids.length; i++) {
			try {
				// Every pool gets the same props list. A pool whose constructor throws is logged
				// and left out of the map, so later lookups for that id find nothing.
				clientPools.put(ids[i], new ClientPoolMng(ids[i], props));
			} catch (Exception ex) {
				log.debug(m, "cannot initial server: " + ex.getMessage());
			}
		}
		try {
			log.info(m, "version: " + VERSION + ", file version:" + FILE_VERSION);
		} catch (Throwable t) {
		}
	}

	/**
	 * close All conns.
	 */
	public static void close() {
		// This closes only the pools that were built successfully during static initialization.
		Iterator it = clientPools.keySet().iterator();
		while (it.hasNext()) {
			String pn = (String) it.next();
			ClientPoolMng pMng = (ClientPoolMng) clientPools.get(pn);
			pMng.close();
		}
	}

	/**
	 * the check and sleep interval by the pool manager in milliseconds. set by isecurity.properties file keyword
	 * 'pool.check.IntervalMin'.
	 * 
	 * @return int.
	 */
	public static int getCheckPoolInterval() {
		return checkPoolInterval;
	}

	/**
	 * get a connection from settings.
	 * 
	 * @param server
	 *            String.
	 * @throws ISecurityException
	 * @return ClientConnection.
	 */
	public static ClientConnection getConnection(String server) throws ISecurityException {
		return getConnection(server, null, false);
	}

	/**
	 * get a specified eConnection from settings.
	 * 
	 * @param server
	 *            String.
	 * @param property
	 *            String.
	 * @throws ISecurityException
	 * @return ClientConnection.
	 */
	public static ClientConnection getConnection(String server, String property) throws ISecurityException {
		return getConnection(server, property, false);
	}

	/**
	 * get a specified eConnection from settings.
	 * 
	 * @param server
	 *            String.
	 * @param property
	 *            String.
	 * @param onlyAssignedProperty
	 *            boolean. set to true to return only property dedicated connection, otherwise can get connection from
	 *            default property.
	 * @throws ISecurityException
	 * @return ClientConnection.
	 */
	public static ClientConnection getConnection(String server, String property, boolean onlyAssignedProperty) throws ISecurityException {
		long lStart = System.currentTimeMillis();
		try {
			if (property == null) {
				// The server id must name a pool that was built. The lookup result is used without
				// a null check.
				return ((ClientPoolMng) clientPools.get(server)).getConnection();
			} else {
				return ((ClientPoolMng) clientPools.get(server)).getConnection(property, onlyAssignedProperty, true);
			}
		} finally {
			// This is logged in finally, so the elapsed time is recorded even when getting a
			// connection throws.
			log.debug(" getConnection() ", "spent " + (System.currentTimeMillis() - lStart) + " milliseconds");
		}
	}

	/**
	 * get a new connection from other property, not this one.
	 * 
	 * @param server
	 *            String.
	 * @param notThisOne
	 *            String. This is property name to avoid obtain from.
	 * @throws ISecurityException
	 * @return ClientConnection.
	 */
	public static ClientConnection getConnectionFromAnotherProperty(String server, String notThisOne) throws ISecurityException {
		ArrayList vecUsedSrv = new ArrayList();
		vecUsedSrv.add(notThisOne);
		return getConnectionFromAnotherProperty(server, vecUsedSrv, true, false);
	}

	/**
	 * get a new connection from other property, not this one.
	 * 
	 * @param server
	 *            String.
	 * @param vecNotThisOne
	 *            ArrayList. All the property given in this ArrayList will be escaped.
	 * @throws ISecurityException
	 * @return ClientConnection.
	 */
	public static ClientConnection getConnectionFromAnotherProperty(String server, ArrayList vecNotThisOne) throws ISecurityException {
		return getConnectionFromAnotherProperty(server, vecNotThisOne, true, false);
	}

	/**
	 * get a new connection from other property, not this one.
	 * 
	 * @param server
	 *            String.
	 * @param notThisOne
	 *            String. this property will be escaped.
	 * @param onlyOtherProperty
	 *            boolean. set to true if only allow getting from other property, otherwise may return from default
	 *            property.
	 * @param setItPrimeWhenAvailable
	 *            boolean. set when the connection backed to connection pool. if any connection must be backed, please
	 *            set it false.
	 * @throws ISecurityException
	 * @return ClientConnection.
	 */
	public static ClientConnection getConnectionFromAnotherProperty(String server, String notThisOne, boolean onlyOtherProperty, boolean setItPrimeWhenAvailable) throws ISecurityException {
		ArrayList vecUsedSrv = new ArrayList();
		vecUsedSrv.add(notThisOne);
		return getConnectionFromAnotherProperty(server, vecUsedSrv, onlyOtherProperty, setItPrimeWhenAvailable);
	}

	/**
	 * get a new connection from other property, not this one.
	 * 
	 * @param server
	 *            String.
	 * @param vecNotThisOne
	 *            ArrayList. All the property names in this ArrayList will be escaped.
	 * @param onlyOtherProperty
	 *            boolean. set to true if only allow getting from other property, otherwise may return from default
	 *            property.
	 * @param setItPrimeWhenAvailable
	 *            boolean. set when the connection backed to connection pool. if any connection must be backed, please
	 *            set it false.
	 * @throws ISecurityException
	 *             if there is no free connection.
	 * @return ClientConnection.
	 */
	public static ClientConnection getConnectionFromAnotherProperty(String server, ArrayList vecNotThisOne, boolean onlyOtherProperty, boolean setItPrimeWhenAvailable) throws ISecurityException {
		String m = "getConnectionFromAnotherProperty";
		// Unknown ids fail here with ISecurityException rather than later on a missing pool.
		if (!clientPools.containsKey(server)) {
			throw new ISecurityException("no " + server + " server exist!");
		}
		ClientPoolMng poolMng = (ClientPoolMng) clientPools.get(server);
		String props[] = poolMng.getProperties();
		// Properties are tried in the pool's own order, skipping excluded names. The first success
		// is returned, and a failure is logged before moving to the next.
		for (int i = 0; i < props.length; i++) {
			if (!vecNotThisOne.contains(props[i])) {
				try {
					// Passing true keeps each attempt bound to that one property instead of
					// letting the pool substitute another.
					return poolMng.getConnection(props[i], true, setItPrimeWhenAvailable);
				} catch (Exception ex) {
					log.warn(m, "get Conn from [" + props[i] + "] exception: " + ex.getMessage());
				}
			}
		}
		// This falls back to the pool's default selection only when the caller allows it.
		if (!onlyOtherProperty) {
			try {
				return poolMng.getConnection();
			} catch (Exception ex) {
				log.warn(m, "get Conn exception: " + ex.getMessage());
			}
		}
		// Reached only when every allowed source failed or none remained.
		throw new ISecurityException(ERR_MSG_NO_FREE_CONN);
	}

	/**
	 * get the iSecurity connection timeout limit. to check when idle pool clear/close any idle connection.
	 * 
	 * @return int.
	 */
	public static int getIdleConnectionTimeout() {
		return idleConnectionTimeout;
	}

	/**
	 * get the iSecurity connection get connection timeout, in ms. to check when in getConnection().
	 * 
	 * @return int.
	 */
	public static int getGetConnectionTimeout() {
		return iGetConnectionTimeout;
	}

	/**
	 * get the iSecurity minimal connection timeout, in ms. to check when initialize.
	 * 
	 * @return int.
	 */
	public static int getInitialConnTimeout() {
		return initialConnTimeoutMin;
	}

	/**
	 * Print the current connection status.
	 */
	public static void printConnectionInfos() {
		Set cp = clientPools.keySet();
		for (Iterator it = cp.iterator(); it.hasNext();) {
			String key = (String) it.next();
			ClientPoolMng tar = (ClientPoolMng) clientPools.get(key);
			tar.printConnectionInfo();
		}
	}

	/**
	 * @param sServerID
	 *            String.
	 * @return int. if no such sServerID has yet added, 0 will returned.
	 */
	public int getConnectionNumber(String sServerID) {
		return getConnectionNumber(sServerID, null);
	}

	/**
	 * @param sServerID
	 *            String. if no such sServerID has yet added, 0 will returned.
	 * @param sProp
	 *            String. may be null for detecting all property connection number.
	 * @return int.
	 */
	public int getConnectionNumber(String sServerID, String sProp) {
		ClientPoolMng cpmMng = (ClientPoolMng) clientPools.get(sServerID);
		// Server ids without a built pool report 0 instead of failing.
		if (cpmMng == null) {
			return 0;
		} else {
			if (sProp == null) {
				return cpmMng.getConnectionNumber();
			} else {
				return cpmMng.getConnectionNumber(sProp);
			}
		}
	}

	/**
	 * return/release a iSecurity connection back to connection pool for another client
	 * 
	 * @param server
	 *            String.
	 * @param conn
	 *            ClientConnection.
	 */
	public static void returnConnection(String server, ClientConnection conn) {
		if (conn == null) {
			return;
		}
		// A connection whose server has no pool is closed, because there is nowhere to keep it.
		if (clientPools.containsKey(server)) {
			((ClientPoolMng) clientPools.get(server)).returnConnection(conn);
		} else {
			conn.close();
		}
	}

	/**
	 * return/release a iSecurity connection back to connection pool for another client.
	 * 
	 * @param conn
	 *            ClientConnection. Server id will be obtained from this conn.
	 */
	public static void returnConnection(ClientConnection conn) {
		if (conn != null) {
			// The pool is chosen by the server name the connection carries.
			ClientEnv.returnConnection(conn.getServerName(), conn);
		}
	}

	/**
	 * All access is through static members.
	 */
	private ClientEnv() {
	}

	public static boolean isSleepWhenServerBusy() {
		return sleepWhenServerBusy;
	}

	public static int getLogMode() {
		return logMode;
	}

	protected static int getSetupServerSize() {
		// Counts the primary property plus every configured backup, so it is at least 1 after
		// initialization.
		if (props == null) {
			return 0;
		} else {
			return props.size();
		}
	}

	public static String getLoginId() {
		return loginid;
	}

	/**
	 * This returns the stored array itself, so a caller writing into it changes the password seen
	 * by every later caller.
	 */
	protected static byte[] getLoginPwd() {
		return loginpwd;
	}

	protected static String getLogFileName() {
		return logfile;
	}

	public static boolean isServerEnable(String srvID) {
		boolean hasSrv = false;
		try {
			if (srvID != null) {
				// The id is lowercased before building the key, so "CERT" reads server.cert.start.
				srvID = srvID.toLowerCase();
				ResourceBundle bundle = ResourceBundle.getBundle(PROPERTY_FILE_NAME);
				// A missing bundle, missing key, or any value other than "TRUE" yields false.
				if (bundle.getString("server." + srvID + ".start").trim().equalsIgnoreCase("TRUE")) {
					hasSrv = true;
				}
			}
		} catch (Exception ex) {
		}
		return hasSrv;
	}

	protected static boolean isDoHELLO() {
		return isHELLO;
	}

	public static String[] getProps() {
		// This returns a new array each call, in the same order as props.
		return (String[]) props.toArray(new String[0]);
	}

	public static boolean isBalance() {
		return isBalance;
	}
}
