/*
 * Sends key-management requests to a key server over pooled connections from ClientEnv. Each
 * request borrows a "key" connection, adds byte parameters in a fixed order, runs a numeric
 * operation, reads any result from index 1 upward, and returns the connection in a finally block.
 * When ClientEnv reports "key_backup" enabled, the methods that add or delete keys repeat the
 * request on a "key_backup" connection. If that second step fails while adding a key, the new key
 * is removed again and the error is rethrown. The two key-generation methods never send the raw
 * key to the backup: the primary wraps it under a configured wrapping key and only the wrapped
 * bytes go across. The PKCS12 and encryption-certificate methods also use a "cert" connection, and
 * undo one server's step when the other fails.
 */
package com.jalvifen.isecurity;

import com.jalvifen.isecurity.client.ClientConnection;
import com.jalvifen.isecurity.client.ClientEnv;

import java.util.ResourceBundle;

/**
* 密碼管理類別
*/
public class KeyMangProc
{
	/**
	 * Set by openSession and reset to null by closeSession, together with loginPassword.
	 */
	private String loginId=null;
	private String loginPassword=null;
	/**
	 * Loaded from the "isecurity" resource bundle each time an instance is created; its
	 * server.key_backup.wrapingkey entry names the wrapping key that genDESKey and genRSAKeyPair
	 * look up for their backup stage.
	 */
	ResourceBundle bundle = ResourceBundle.getBundle("isecurity");

	/**
	* <p>Constructor for com.jalvifen.isecurity.KeyMangProc</p>
	* @param loginID String
	* @param loginPassword String
	* @throws com.jalvifen.isecurity.ISecurityException
	*/
	public KeyMangProc(String loginID,String loginPassword) throws ISecurityException
	{
        this.loginPassword = loginPassword;
	}

	/**
	* 開啟安控服務器Session
	* @param loginId String
	* @param loginPassword String
	* @throws com.jalvifen.isecurity.ISecurityException
	*/
	public void openSession(String loginId, String loginPassword) throws ISecurityException
	{
		this.loginId = loginId ;
		this.loginPassword = loginPassword ;
        // The credentials are only stored in fields; the method then borrows a "key" connection
        // and gives it straight back, so a call checks that the pool can hand one out.
        ClientConnection
            conn = null;
        try {
            conn = ClientEnv.getConnection("key");
        }
        catch (Exception ex) {
            // Any failure, checked or runtime, is rethrown as ISecurityException whose message is
            // the original exception's toString text.
            throw new ISecurityException(ex.toString());
        }
        finally {
            // Runs even when getConnection failed, so conn can still be null here.
            ClientEnv.returnConnection("key", conn);
        }
	}

	/**
	* 關閉與安控服務器Session
	* @throws com.jalvifen.isecurity.ISecurityException
	*/
	public void closeSession() throws ISecurityException
	{
		// No connection is kept between calls anywhere in this class, so clearing the credentials
		// is all that closing needs.
		loginId = null ;
		loginPassword = null ;
	}

	/**
	* 自動產生相對應AP ID DES Key，儲存於Key server中
	* @param  desKey  KeyInfo
	* @throws com.jalvifen.isecurity.ISecurityException
	*/
	public void genDESKey(KeyInfo desKey) throws ISecurityException
	{
		// Defaults extractable to true.
		genDESKey(desKey, true) ;
	}

	/**
	* extractable 功能 : 為 true 時可匯出，預設為true
	* @param desKey KeyInfo
	* @param extractable boolean
	* @throws com.jalvifen.isecurity.ISecurityException
	*/
	public void genDESKey(KeyInfo desKey, boolean extractable) throws ISecurityException
	{
        ClientConnection
        conn = null;
        try {
            conn = ClientEnv.getConnection("key");
            // Starts the request with an empty parameter list before the key info and flag are
            // added.
            conn.clearParameters();
            conn.addBytes(desKey.getBytes());
	        // The flag travels as text: true becomes the four bytes of "true", false the five
	        // bytes of "false", in the platform default charset.
	        conn.addBytes(String.valueOf(extractable).getBytes());
            // A failure here propagates straight out with no delete; only failures in the backup
            // stage below remove the new key.
            conn.execute(5005);
            if(ClientEnv.isServerEnable("key_backup"))
            {
                // DES Key 備援產生
                ClientConnection
                    connKeyBackUpServer = null;
                try {
                    // ResourceBundle.getString throws MissingResourceException, a runtime
                    // exception, when the entry is absent.
                    String wrapingKey = bundle.getString("server.key_backup.wrapingkey") ;

                    // getKeyList, and later wrapKey and deleteKey, each borrow their own "key"
                    // connection while conn is still held by this method.
                    KeyInfo[] keyInfo = getKeyList("Secure", "DES3");
                    KeyInfo wrapingKeyInfo = new KeyInfo();

                    if(keyInfo != null)
                    {
                        for(int i=0;i<keyInfo.length;i++)
                        {
                            // Matching is by label alone; the first Secure DES3 key whose label
                            // equals the configured name supplies the four copied fields.
                            if(keyInfo[i].keyLabel.equals(wrapingKey))
                            {
                                wrapingKeyInfo.keyType = keyInfo[i].keyType ;
                                wrapingKeyInfo.algorithm = keyInfo[i].algorithm ;
                                wrapingKeyInfo.keyLength = keyInfo[i].keyLength ;
                                wrapingKeyInfo.keyLabel = keyInfo[i].keyLabel ;
                                break ;
                            }
                        }
                    }

                    // Both a null list (getKeyList returns null for zero results) and a list with
                    // no matching label leave keyLabel null and end here.
                    if(wrapingKeyInfo.keyLabel == null)
                        throw new ISecurityKeyNotFoundException("Backup Key: wrapingkey not found!") ;

                    // Wrapping is done by the primary server, so the backup receives the wrapped
                    // bytes plus both key descriptors, never the plain key value.
                    byte[] wrapedKey = wrapKey(wrapingKeyInfo, desKey) ;

                    // The pool name is the "key_backup" of the enable flag; it must match the
                    // name used in returnConnection below.
                    connKeyBackUpServer = ClientEnv.getConnection("key_backup");
                    connKeyBackUpServer.addBytes(wrapingKeyInfo.getBytes());
                    connKeyBackUpServer.addBytes(desKey.getBytes());
                    connKeyBackUpServer.addBytes(wrapedKey);
                    // Same operation and parameter order that unWrapKey sends: wrapping key info,
                    // wrapped key info, wrapped value.
                    connKeyBackUpServer.execute(5011);

                }
                catch(ISecurityKeyNotFoundException ex)
                {
                    System.out.println("Ex"+ex.getMessage());
                    // deleteKey removes the new key from the primary and, with key_backup enabled,
                    // also asks the backup to delete it; if that delete throws, its exception
                    // leaves instead of the rethrow below.
                    deleteKey(desKey);
                    // The message is ex.toString(), which by Throwable's default starts with the
                    // original exception's class name.
                    throw new ISecurityKeyNotFoundException(ex.toString());
                }
                catch(ISecurityException ex)
                {
                    System.out.println("Ex"+ex.getMessage());
                    deleteKey(desKey);
                    throw new ISecurityException(ex.toString());
                }
                finally
                {
                    ClientEnv.returnConnection("key_backup", connKeyBackUpServer);
                }
            }
        }
        finally {
            // Returned only after the backup stage and any rollback have finished.
            ClientEnv.returnConnection("key", conn);
        }
	}

	/**
	* 自動產生相對應AP ID RSA Key,儲存於Key server中
	* @param privateKey   KeyInfo
	* @param publicKey   KeyInfo
	* @throws com.jalvifen.isecurity.ISecurityException
	*/
	public void genRSAKeyPair(KeyInfo privateKey,KeyInfo publicKey) throws ISecurityException
	{
		// Defaults extractable to true.
		genRSAKeyPair(privateKey, publicKey, true);
	}

	/**
	* 自動產生相對應AP ID RSA Key,儲存於Key server中
	* extractable 功能 : 為 true 時可匯出，預設為true
	* @param privateKey KeyInfo
	* @param publicKey KeyInfo
	* @param extractable boolean
	* @throws com.jalvifen.isecurity.ISecurityException
	*/
	public void genRSAKeyPair(KeyInfo privateKey,KeyInfo publicKey, boolean extractable) throws ISecurityException
	{
        ClientConnection
        conn = null;
        try
        {
            conn = ClientEnv.getConnection("key");
            conn.addBytes(privateKey.getBytes());
            conn.addBytes(publicKey.getBytes());
	        // The flag is sent as the text "true" or "false", as in genDESKey.
	        conn.addBytes(String.valueOf(extractable).getBytes());
            conn.execute(5003);

            if(ClientEnv.isServerEnable("key_backup"))
            {
                // RSA Key 備援產生
                ClientConnection
                    connKeyBackUpServer = null;
                try {
                    String wrapingKey = bundle.getString("server.key_backup.wrapingkey") ;

                    // Same wrapping-key lookup as genDESKey: first Secure DES3 key whose label
                    // equals the configured name, or ISecurityKeyNotFoundException when none
                    // matches.
                    KeyInfo[] keyInfo = getKeyList("Secure", "DES3");
                    KeyInfo wrapingKeyInfo = new KeyInfo();

                    if(keyInfo != null)
                    {
                        for(int i=0;i<keyInfo.length;i++)
                        {
                            if(keyInfo[i].keyLabel.equals(wrapingKey))
                            {
                                wrapingKeyInfo.keyType = keyInfo[i].keyType ;
                                wrapingKeyInfo.algorithm = keyInfo[i].algorithm ;
                                wrapingKeyInfo.keyLength = keyInfo[i].keyLength ;
                                wrapingKeyInfo.keyLabel = keyInfo[i].keyLabel ;
                                break ;
                            }
                        }
                    }

                    if(wrapingKeyInfo.keyLabel == null)
                        throw new ISecurityKeyNotFoundException("Backup Key: wrapingkey not found!") ;

                    // Only privateKey is wrapped, and its descriptor is the one sent to the backup
                    // with the wrapped bytes.
                    byte[] wrapedKey = wrapKey(wrapingKeyInfo, privateKey) ;

                    connKeyBackUpServer = ClientEnv.getConnection("key_backup");
                    connKeyBackUpServer.addBytes(wrapingKeyInfo.getBytes());
                    connKeyBackUpServer.addBytes(privateKey.getBytes());
                    connKeyBackUpServer.addBytes(wrapedKey);
                    connKeyBackUpServer.execute(5011);

                }
                catch(ISecurityKeyNotFoundException ex)
                {
                    // Both halves of the pair are deleted, public first, before the error is
                    // rethrown; the private half even when the public half's delete throws (the
                    // backup never holds the public half).
                    try { deleteKey(publicKey); }
                    finally { deleteKey(privateKey); }
                    throw new ISecurityKeyNotFoundException(ex.toString());
                }
                catch(ISecurityException ex)
                {
                    try { deleteKey(publicKey); }
                    finally { deleteKey(privateKey); }
                    throw new ISecurityException(ex.toString());
                }
                finally
                {
                    ClientEnv.returnConnection("key_backup", connKeyBackUpServer);
                }
            }
        }
        finally
        {
            ClientEnv.returnConnection("key", conn);
        }
	}

	/**
	* 取得公開鑰匙的公開模數及公開指數
	* @param publickey KeyInfo
	* @return RSAKeyValue
	* @throws com.jalvifen.isecurity.ISecurityException
	*/
	public RSAKeyValue getRSAPublicKey(KeyInfo publickey) throws ISecurityException
	{
        ClientConnection
            conn = null;
        try {
            conn = ClientEnv.getConnection("key");
            conn.addBytes(publickey.getBytes());
            conn.execute(5004);
            // Result 1 is parsed into RSAKeyValue; importPKCS12 sends the same request and treats
            // a non-null modulus as meaning the label already holds a key.
            return  new RSAKeyValue(conn.getBytes(1));
        }
        finally {
            ClientEnv.returnConnection("key", conn);
        }
	}


	/**
	* 功能: 產生指定長度的亂數字串
	* @param bitLength int
	* @return byte[]
	* @throws com.jalvifen.isecurity.ISecurityException
	*/
	public byte[] genRandom(int bitLength) throws ISecurityException
	{
		ClientConnection
			conn = null;
		try {
			conn = ClientEnv.getConnection("key");
			// The length is sent as decimal text, for example 128 as the three bytes "128"; the
			// random bytes come back as result 1.
			conn.addBytes(Integer.toString(bitLength).getBytes());
			conn.execute(5006);
			return  conn.getBytes(1);
		}
		finally {
			ClientEnv.returnConnection("key", conn);
		}
	}

	/**
	* 匯入DES Key
	* @param desKeyInfo KeyInfo
	* @param desKeyValue DESKeyValue
	* @throws com.jalvifen.isecurity.ISecurityException
	*/
	public void loadDESKey(KeyInfo desKeyInfo, DESKeyValue desKeyValue) throws ISecurityException
	{
		ClientConnection
		conn = null;
		try {
			conn = ClientEnv.getConnection("key");
			conn.addBytes(desKeyInfo.getBytes());
			conn.addBytes(desKeyValue.getBytes());
			conn.execute(5007);
            // The key is loaded on the primary first; the backup receives the same two parameters
            // and the same operation 5007.
            if(ClientEnv.isServerEnable("key_backup"))
            {
                // 匯入DES KEY 備援
                ClientConnection
                    connKeyBackUpServer = null;
                try {
            		connKeyBackUpServer = ClientEnv.getConnection("key_backup");
					connKeyBackUpServer.addBytes(desKeyInfo.getBytes());
		            connKeyBackUpServer.addBytes(desKeyValue.getBytes());
		            connKeyBackUpServer.execute(5007);
                }
                catch(ISecurityException ex)
                {
                    // A backup failure removes the just-loaded key through deleteKey, which asks
                    // both servers to delete it.
                    deleteKey(desKeyInfo);
                    throw new ISecurityException(ex.toString());
                }
                finally
                {
                    ClientEnv.returnConnection("key_backup", connKeyBackUpServer);
                }
            }

		}
		finally {
			ClientEnv.returnConnection("key", conn);
		}
	}


	/**
	* 傳回指定 keyType 與 algorithm 的 Key list，無資料時傳回 null
	* @param keyType String
	* @param algorithm String
	* @return KeyInfo[]
	* @throws com.jalvifen.isecurity.ISecurityException
	*/
	public KeyInfo[] getKeyList(String keyType,String algorithm) throws ISecurityException
	{
		ClientConnection
			conn = null;
		KeyInfo[]
			keyInfo ;
		try {
			conn = ClientEnv.getConnection("key");
			conn.addBytes(keyType.getBytes());
			conn.addBytes(algorithm.getBytes());
			conn.execute(5008);
			// With zero results the array stays null rather than empty, so callers such as
			// genDESKey test for null.
			keyInfo = null ;
			if(conn.getResultCount() > 0)
				keyInfo = new KeyInfo[conn.getResultCount()] ;
			// Results are 1-based: with three results, slot 0 gets getBytes(1) and slot 2 gets
			// getBytes(3).
			for(int i=0;i<conn.getResultCount();i++)
				keyInfo[i] = new KeyInfo(conn.getBytes(i+1)) ;

			return keyInfo ;
		}
		finally {
			ClientEnv.returnConnection("key", conn);
		}
	}

	/**
	* 刪除Key
	* @param keyInfo KeyInfo
	* @throws com.jalvifen.isecurity.ISecurityException
	*/
	public void deleteKey(KeyInfo keyInfo) throws ISecurityException
	{
		ClientConnection
		conn = null;
		try {
			conn = ClientEnv.getConnection("key");
			conn.addBytes(keyInfo.getBytes());
			// The primary delete runs first; a backup failure below propagates after the primary
			// key is already gone, with nothing restored.
			conn.execute(5009);
            if(ClientEnv.isServerEnable("key_backup"))
            {
                // 備援刪除
                ClientConnection
                    connKeyBackUpServer = null;
                try {
            		connKeyBackUpServer = ClientEnv.getConnection("key_backup");
                    connKeyBackUpServer.addBytes(keyInfo.getBytes());
                    connKeyBackUpServer.execute(5009);
                }
                finally
                {
                    ClientEnv.returnConnection("key_backup", connKeyBackUpServer);
                }
            }

		}
		finally {
			ClientEnv.returnConnection("key", conn);
		}
	}

	/**
	* 產生加密的Key
	* 將會將 wrapedKeyInfo 的 keyValue 值以 wrapingKeyInfo 加密
	* @param wrapingKeyInfo KeyInfo
	* @param wrapedKeyInfo KeyInfo
	* @return byte[]
	* @throws com.jalvifen.isecurity.ISecurityException
	*/
	public byte[] wrapKey(KeyInfo wrapingKeyInfo,KeyInfo wrapedKeyInfo) throws ISecurityException
	{
		ClientConnection
		conn = null;
		try {
			conn = ClientEnv.getConnection("key");
			conn.addBytes(wrapingKeyInfo.getBytes());
			conn.addBytes(wrapedKeyInfo.getBytes());
			conn.execute(5010);
			// Result 1 is the wrapped value; this request goes to the primary only, even when
			// key_backup is enabled.
			return  conn.getBytes(1);
		}
		finally {
			ClientEnv.returnConnection("key", conn);
		}
	}

	/**
	* 將加密的Key還原存入Key Server
	* @param wrapingKeyInfo KeyInfo
	* @param wrapedKeyInfo KeyInfo
	* @param wrapedValue byte[]
	* @throws com.jalvifen.isecurity.ISecurityException
	*/
	public void unWrapKey(KeyInfo wrapingKeyInfo,KeyInfo wrapedKeyInfo,byte[] wrapedValue) throws ISecurityException
	{
		ClientConnection
		conn = null;
		try {
			conn = ClientEnv.getConnection("key");
			conn.addBytes(wrapingKeyInfo.getBytes());
			conn.addBytes(wrapedKeyInfo.getBytes());
			conn.addBytes(wrapedValue);
			// Restored on the primary first; the backup then gets the same three parameters in the
			// same order.
			conn.execute(5011);
            if(ClientEnv.isServerEnable("key_backup"))
            {
                // 匯入Key 備援
                ClientConnection
                    connKeyBackUpServer = null;
                try {
                    connKeyBackUpServer = ClientEnv.getConnection("key_backup");
                    connKeyBackUpServer.addBytes(wrapingKeyInfo.getBytes());
                    connKeyBackUpServer.addBytes(wrapedKeyInfo.getBytes());
                    connKeyBackUpServer.addBytes(wrapedValue);
                    connKeyBackUpServer.execute(5011);
                }
                catch (ISecurityException ex)
                {
                    // Rollback removes only the unwrapped key, through deleteKey, so the backup is
                    // asked to delete it too.
                    deleteKey(wrapedKeyInfo);
                    throw new ISecurityException(ex.toString());
                }
                finally
                {
                    ClientEnv.returnConnection("key_backup", connKeyBackUpServer);
                }
            }
		}
		finally {
			ClientEnv.returnConnection("key", conn);
		}
	}

	/**
	* 功能: 匯入PKCS12格式的私鑰
	* @param password String
	* @param pkcs12file String
	* @param keyLable String
	* @throws com.jalvifen.isecurity.ISecurityException
	*/
	public void importPKCS12(String password, String pkcs12file, String keyLable) throws ISecurityException
	{
		ClientConnection
		connKeyServer = null;
		ClientConnection
		connCertServer = null;

		try {
            //検查該金鑰別存在。
			connKeyServer = ClientEnv.getConnection("key");
			// Both connections are borrowed up front and returned together in the finally block,
			// cert before key.
			connCertServer = ClientEnv.getConnection("cert");

            KeyInfo publicKeyInfo = new KeyInfo() ;
            //取值表示有在後台資料庫存在
            publicKeyInfo.keyType = "Public" ;
            publicKeyInfo.algorithm = "RSA";
            // The existence probe describes a 1024-bit RSA public key under the given label.
            publicKeyInfo.keyLength = 1024;
            publicKeyInfo.keyLabel = keyLable ;

            connKeyServer.addBytes(publicKeyInfo.getBytes());
            connKeyServer.execute(5004);
            RSAKeyValue publickey = new RSAKeyValue(connKeyServer.getBytes(1));

            // A non-null modulus means the label is already taken, so the import stops before
            // anything is written to any server.
            if(publickey.modulus != null)
                throw new ISecurityKeyExistException("importPKCS12 Key has been exist !!");

			// Clears the probe's key info so it is not sent again with operation 5030.
			connKeyServer.clearParameters();
			connKeyServer.addBytes(password.getBytes());
			// The PKCS12 content is passed by file path, not as bytes.
			connKeyServer.addFilePath(pkcs12file);
			connKeyServer.addBytes(keyLable.getBytes());
            System.out.println("KEY IMPORT 1");
			connKeyServer.execute(5030);
            System.out.println("KEY IMPORT 2");

            //匯入憑證至憑證服務器，錯誤忽略
			try
			{
				connCertServer.addBytes(password.getBytes());
				connCertServer.addFilePath(pkcs12file);
				connCertServer.addBytes(keyLable.getBytes());
	 			connCertServer.execute(4022);
			}
			catch (Exception e){}
            // The backup repeats the key import with the same password, file path and label.
            if(ClientEnv.isServerEnable("key_backup"))
            {
                // 匯入SSL key 備援
                ClientConnection
                    connKeyBackUpServer = null;
        		try {
                    connKeyBackUpServer = ClientEnv.getConnection("key_backup");
					connKeyBackUpServer.addBytes(password.getBytes());
					connKeyBackUpServer.addFilePath(pkcs12file);
					connKeyBackUpServer.addBytes(keyLable.getBytes());
		            connKeyBackUpServer.execute(5030);
                }
                catch (ISecurityException ex)
                {
					// This rollback issues 5009 directly on the primary connection, for the Private
					// and then the Public half, instead of calling deleteKey, so the backup is not
					// asked to delete. keyLength is left unset, and the certificate import is not undone.
					connKeyServer.clearParameters();
            	    KeyInfo ki = new KeyInfo() ;
                	ki.keyType="Private";
                	ki.algorithm="RSA";
                	ki.keyLabel=keyLable;
					connKeyServer.addBytes(ki.getBytes());
		            connKeyServer.execute(5009);
					connKeyServer.clearParameters();
                	ki.keyType="Public";
					connKeyServer.addBytes(ki.getBytes());
		            connKeyServer.execute(5009);
					throw new ISecurityException(ex.toString());
                }
                finally
                {
                    ClientEnv.returnConnection("key_backup", connKeyBackUpServer);
                }
            }

		}
		finally
		{
            ClientEnv.returnConnection("cert", connCertServer);
            ClientEnv.returnConnection("key", connKeyServer);
		}
	}

	/**
	 * exportPKCS12 key
	 * @param certIssuer X500NameStruct
	 * @param cerSerialNumber String
	 * @param keyLabel String
	 * @param password String
	 * @return byte[]
	 */
	public byte[] exportPKCS12(X500NameStruct certIssuer, String cerSerialNumber,String keyLabel,String password)throws ISecurityException {
		// All checks run before any connection is borrowed, so bad input costs no server call.
		if(certIssuer == null)
			throw new ISecurityDataNotFoundException("issuer Name not set !") ;

		// The issuer counts as set when any one of the four fields is non-null; for example, only
		// commonName set passes.
		if(certIssuer.countryName == null && certIssuer.organizationName == null &&
					certIssuer.organizationUnitName == null && certIssuer.commonName == null)
			throw new ISecurityDataNotFoundException("issuer Name not set !") ;

		if(cerSerialNumber == null)
			throw new ISecurityDataNotFoundException("certificate serial number not set !") ;

		ClientConnection
		connKeyServer = null ;
		ClientConnection
		connCertServer = null ;
		try {
			connKeyServer = ClientEnv.getConnection("key");
			connCertServer = ClientEnv.getConnection("cert");

			connCertServer.addBytes(certIssuer.getBytes());
			connCertServer.addBytes(cerSerialNumber.getBytes());
			connCertServer.execute(4001);
			// The certificate comes back as Base64 text in result 1 and is decoded to raw bytes
			// before being sent on.
			String certCntx = new String(connCertServer.getBytes(1)) ;
			// Cleared so the lookup parameters are not resent with operation 4034 on the same
			// connection.
			connCertServer.clearParameters();
			byte cert[] = Base64.decode(certCntx);

			connKeyServer.addBytes(keyLabel.getBytes());
            System.out.println("OP_KEY_EXPORT_PKCS12 1");
		    // The key data for keyLabel is fetched from the key server and read back as result 1.
		    connKeyServer.execute(5042);
            System.out.println("OP_KEY_EXPORT_PKCS12 2");
			byte [] keydata = connKeyServer.getBytes(1);

			connCertServer.addBytes(keydata);
			connCertServer.addBytes(cert);
		    connCertServer.addBytes(password.getBytes());
		    // The cert server receives key data, certificate bytes and password in that order, and
		    // its result 1 is returned to the caller unchanged.
		    connCertServer.execute(4034);
			byte []expPKCS12 = connCertServer.getBytes(1);

			return expPKCS12;
		}
		finally
		{
			ClientEnv.returnConnection("cert", connCertServer);
			ClientEnv.returnConnection("key", connKeyServer);
		}
	}

	/**
	 * 匯入加密的私鑰 , 同時更新加解密的憑證內容
	 * 利用後台解密
	 * @param keyData String : 後台金鑰產生命令格式
	 * @param certificate String : base64 編碼內容
	 * @param privateKeylabel String : 金鑰標籤
	 */
	public void importEncCertPrivateKey(String keyData, String certificate,String privateKeylabel) throws ISecurityException {
		// Only certificate is checked here; keyData and privateKeylabel are used without a null
		// check.
		if(certificate == null)
			throw new ISecurityDataNotFoundException("certificate content not set !") ;

		ClientConnection
		connKeyServer = null ;
		ClientConnection
		connCertServer = null ;

		try {
			connKeyServer = ClientEnv.getConnection("key");
			connCertServer = ClientEnv.getConnection("cert");

			String cert = null ;

			connCertServer.addBytes(certificate.getBytes());
			connCertServer.addBytes(privateKeylabel.getBytes());
			// The cert server takes the Base64 certificate and the label; its result 1, read back
			// as text, is what the key server and backup receive.
			connCertServer.execute(4035);
			cert = new String(connCertServer.getBytes(1)) ;

			if(cert==null)
				throw new ISecurityOperationException("加密憑證匯入失敗！");


			try
			{
				// Catches any exception from the key import so the certificate stored just before
				// can be removed.
				connKeyServer.addBytes(keyData.getBytes());
				connKeyServer.addBytes(cert.getBytes());
				connKeyServer.addBytes(privateKeylabel.getBytes());
				connKeyServer.execute(5043);
			}
			catch (Exception ex) {
				// The returned certificate is decoded to find its issuer and serial number, which
				// identify the certificate to remove.
				CertInfo certinfo = new CertInfo(Base64.decode(cert));
				X500NameStruct x500 = new X500NameStruct() ;
				String SerialNO = certinfo.getSerialNumber() ;
				x500.putX500NameString(certinfo.getIssuerName().getX500NameString()) ;

				//私鑰匯入失敗時刪除憑證
				CertificateDBProc certProc = new CertificateDBProc();
				// The certificate is removed before the error is rethrown, so a failed key import
				// does not leave a certificate stored without its key.
				certProc.removeCertificateBySerial(x500,SerialNO);

				throw new ISecurityException(ex.toString());
			}

            // The backup repeats the key import with the same key data, certificate text and
            // label.
            if(ClientEnv.isServerEnable("key_backup"))
            {
          		ClientConnection
                	connKeyBackUpServer = null ;

                try
                {
                    connKeyBackUpServer = ClientEnv.getConnection("key_backup");
                    connKeyBackUpServer.addBytes(keyData.getBytes());
                    connKeyBackUpServer.addBytes(cert.getBytes());
                    connKeyBackUpServer.addBytes(privateKeylabel.getBytes());
                    connKeyBackUpServer.execute(5043);
                }
                catch(ISecurityException ex)
                {
					// A backup failure deletes only the Private RSA key under this label, through
					// operation 5009 sent directly on the primary connection; the certificate
					// stays stored.
					connKeyServer.clearParameters();
			        KeyInfo ki = new KeyInfo() ;
    	            ki.keyType="Private";
        	        ki.algorithm="RSA";
            	    ki.keyLabel=privateKeylabel;
					connKeyServer.addBytes(ki.getBytes());
		            connKeyServer.execute(5009);
                    throw new ISecurityException(ex.toString());
                }
                finally
                {
                    ClientEnv.returnConnection("key_backup", connKeyBackUpServer);
                }
            }

		}
		finally
		{
			ClientEnv.returnConnection("cert", connCertServer);
			ClientEnv.returnConnection("key", connKeyServer);
		}
	}

}
