package com.jalvifen.isecurity;

import com.jalvifen.isecurity.client.ClientConnection;
import com.jalvifen.isecurity.client.ClientEnv;
import com.jalvifen.isecurity.util.Log;
import com.jalvifen.isecurity.util.Utility;

import java.util.ResourceBundle;

/**
 * Every operation here borrows a connection from the "key" pool, adds parameters in a fixed order,
 * runs one numbered command and reads results by index. The connection is always returned in a
 * finally block. Parameter order is the contract with the server, so reordering any addBytes call
 * changes what the server receives.
 */
public class SecurityUtil
  {
  	/**
  	 * Loaded for each instance, so constructing a SecurityUtil fails with MissingResourceException
  	 * when the "isecurity" bundle cannot be found. Only the backup paths read from it.
  	 */
  	ResourceBundle bundle = ResourceBundle.getBundle("isecurity") ;

  	public static byte[] hash(String hashMethod,byte[] sourceData,int start,int length)
  	throws ISecurityException
  	{
  	  // validate the hash method
    	if( !hashMethod.equalsIgnoreCase("SHA1") && !hashMethod.equalsIgnoreCase("MD5") )  {
          throw new ISecurityAlgorithmException("Hash method not support: "+hashMethod);
        }

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("key");
            conn.addBytes(hashMethod.getBytes());
            conn.addBytes(sourceData);
            // start and length travel as decimal text, not binary, so 16 is sent as the two
            // characters "16".
            conn.addBytes(String.valueOf(start).getBytes());
            conn.addBytes(String.valueOf(length).getBytes());

            conn.execute(5021);

            return conn.getBytes(1);
        } finally  {
          // conn is still null here if getConnection threw.
          ClientEnv.returnConnection("key",conn);
        }
  	}

    /**
     * Convert binary data to upper-case hex characters.
     */
    public static byte[] bin2Hex(byte[] bin)  {
			// Output is always exactly twice the input length, and an empty input gives an empty
			// result.
			byte[] hex = new byte[2*bin.length];
			int j=0;
			for (int i=0; i<bin.length; i++) {
					// Java bytes are signed, so 0xFF arrives as -1 and is shifted into 0..255
					// before splitting into nibbles.
					int iByte = bin[i];
					if (iByte<0)  iByte += 256;

					// High nibble first. For 0x3C, iByte is 60, the high nibble 3 gives '3' and
					// the low nibble 12 gives 'A'+2 = 'C', so the output is "3C". A byte of -1
					// gives "FF".
					int i4Bit = iByte >> 4;
					if (i4Bit< 10)
							hex[j]=(byte)('0' + i4Bit);
					else
							hex[j]=(byte)('A' + (i4Bit-10));

					i4Bit = iByte & 0xF;
					if (i4Bit< 10)
							hex[j+1]=(byte)('0' + i4Bit);
					else
							hex[j+1]=(byte)('A' + (i4Bit-10));

					j+=2;
			}
			return hex;
	}

    /**
     * Convert upper-case hex characters to binary data.
     */
    public static byte[] hex2Bin(byte[] hex)  {
			// Integer division drops a trailing odd character, so "ABC" decodes only "AB". An
			// empty input gives an empty array.
			byte[] bin = new byte[hex.length/2];
			int j=0;
			for (int i=0; i<bin.length; i++)  {
					int iL= hex[j]-'0';
					// For letters, subtracting ('A'-'0'-10) = 7 maps 'A'..'F' onto 10..15. For
					// example 'C' gives 19 - 7 = 12. Only digits and upper-case letters map onto
					// 0..15.
					if (iL > '9'-'0')   iL -= ('A'-'0'-10);
					iL = iL << 4;
					int iR = hex[j+1]-'0';
					if (iR > '9'-'0')   iR -= ('A'-'0'-10);
					bin[i] = (byte)(iL | iR);
					j+=2;
			}
			return bin;
	}


    /**
     * Encrypt a message.
     * @param encMethod  the encryption method
     * @param keyLabel   the label of the key to be used to encrypt.
     * @param sourceData The data to be encrypted.
     * @return The encrypted data.
     */
    public byte[] encrypt(String encMethod,String keyLabel,byte[] sourceData,int startPos,int length)
                        throws ISecurityException
     {
        return (encrypt(null,encMethod,keyLabel,sourceData,startPos,length));
     }

    /**
     * Encrypt a message.
     *
     * @param icv the initial chaining value, or null if not used.
     * @return The encrypted data.
     */
    public byte[] encrypt(byte[] icv,String encMethod,String keyLabel,byte[] sourceData,int startPos,int length)
                        throws ISecurityException
     {
      // validate the source data.
      if( sourceData == null )  throw new ISecurityParameterException("sourceData not set !");
      // An empty array is rejected before a connection is taken. startPos and length are not
      // checked here.
      if( sourceData.length == 0 )  throw new ISecurityParameterException("sourceData can't be empty !");

      ClientConnection conn = null;
      try {
          Log logger = new Log("SecurityUtil");

          // An absent icv logs as an empty pair of brackets.
          String icvHex = (icv==null ? "" : new String(bin2Hex(icv)));
          logger.debug("encrypt","icv["+icvHex+"] "
                      +"encMethod["+encMethod+"] "
                      +"keyLabel["+keyLabel+"] "
                      +"sourceData length["+sourceData.length+"]"
            );

          conn = ClientEnv.getConnection("key");

          // With a null icv no placeholder is sent. The parameter list is then one entry shorter
          // and starts with encMethod.
          if( icv != null ) conn.addBytes(icv) ;
          conn.addBytes(encMethod.getBytes()) ;
          conn.addBytes(keyLabel.getBytes()) ;
          conn.addBytes(sourceData) ;
          conn.addBytes(String.valueOf(startPos).getBytes()) ;
          conn.addBytes(String.valueOf(length).getBytes()) ;

          conn.execute(5022);

          byte[] retBytes = conn.getBytes(1) ;
          logger.debug("encrypt", "return["+new String(bin2Hex(retBytes))+"] "
            ) ;

          return conn.getBytes(1);
      } finally  {
        ClientEnv.returnConnection("key",conn);
      }
     }

    /**
     * Decrypt a message.
     * @param encMethod  the decryption method
     * @param keyLabel   the label of the key to be used to decrypt.
     * @param encryptedData  The data to be decrypted.
     * @return The decrypted data.
     */
    public byte[] decrypt(String encMethod,String keyLabel,byte[] encryptedData,int startPos,int length)
                        throws ISecurityException
     {
         return (decrypt(null,encMethod,keyLabel,encryptedData,startPos,length));
     }

    /**
     * Decrypt a message.
     * @param icv the initial chaining value, or null if not used.
     * @return The decrypted data.
     */
    public byte[] decrypt(byte[] icv,String encMethod,String keyLabel,byte[] encryptedData,int startPos,int length)
                        throws ISecurityException
     {
      // validate the encrypted data.
      if( encryptedData == null ) throw new ISecurityParameterException("encryptedData not set !");
      if( encryptedData.length == 0 )  throw new ISecurityParameterException("encryptedData can't be empty !");

      ClientConnection conn = null;
      try  {
          Log logger = new Log("SecurityUtil");

          String icvHex = (icv==null ? "" : new String(bin2Hex(icv)));
          logger.debug("decrypt","icv["+icvHex+"] "
                      +"encMethod["+encMethod+"] "
                      +"keyLabel["+keyLabel+"] "
                      +"encryptedData["+new String(bin2Hex(encryptedData))+"]"
            );

          conn = ClientEnv.getConnection("key");

          // With a null icv no placeholder is sent, just as in encrypt.
          if( icv != null ) conn.addBytes(icv) ;
          conn.addBytes(encMethod.getBytes()) ;
          conn.addBytes(keyLabel.getBytes()) ;
          conn.addBytes(encryptedData) ;
          conn.addBytes(String.valueOf(startPos).getBytes()) ;
          conn.addBytes(String.valueOf(length).getBytes()) ;

          conn.execute(5023);

          byte[] retBytes = conn.getBytes(1) ;
          logger.debug("decrypt", "return length["+retBytes.length+"] "
            ) ;

          return conn.getBytes(1);
      } finally  {
          ClientEnv.returnConnection("key",conn);
      }
     }

    /**
     * Generate a MAC value.
     * @param encMethod  the MAC method
     * @param icv        The ICV to be used for the MAC
     * @param sourceData The data to be MACed.
     * @return the MAC value.
     */
    public byte[] dataMAC(String encMethod,String keyLabel,byte[] icv,byte[] sourceData,int startPos,int length )
                            throws ISecurityException
     {
      ClientConnection conn = null;
      try {
          conn = ClientEnv.getConnection("key");

          conn.addBytes(encMethod.getBytes()) ;
          conn.addBytes(keyLabel.getBytes()) ;
          // Unlike encrypt, the icv is always added here, so it takes a fixed position in the
          // parameter list.
          conn.addBytes(icv) ;
          conn.addBytes(sourceData) ;
          conn.addBytes(String.valueOf(startPos).getBytes()) ;
          conn.addBytes(String.valueOf(length).getBytes()) ;

          conn.execute(5024);

          return conn.getBytes(1);
        } finally  {
          ClientEnv.returnConnection("key",conn);
      }
     }

    /**
     * Get the Encrypted Key.
     * @param keyType  the key type
     * @param keyLabel   the label of the key to get
     * @param encryptKeyLabel the label of the protector key
     * @return the encrypted key ( use protector as the key )
     */
    public byte[] getEncryptedKey(String keyType,String keyLabel,String encryptKeyLabel)
                       throws ISecurityException
     {
      ClientConnection conn = null;
      try {
          conn = ClientEnv.getConnection("key");

          conn.addBytes(keyType.getBytes()) ;
          conn.addBytes(keyLabel.getBytes()) ;
          conn.addBytes(encryptKeyLabel.getBytes()) ;

          conn.execute(5025);

          return conn.getBytes(1);
        } finally  {
          ClientEnv.returnConnection("key",conn);
      }
     }

    /**
     * Load the Encrypted Key for future use.
     * @param keyType  the key type
     * @param keyLabel   the label of the key to load
     * @param encryptKeyLabel the label of the protector key
     * @param encryptedKeyValue the Encrypted key value
     */
    public void loadEncryptedKey(String keyType,String keyLabel
                                ,String encryptKeyLabel,byte[] encryptedKeyValue)
                            throws ISecurityException
     {
      ClientConnection conn = null;
      try {
          conn = ClientEnv.getConnection("key");

          conn.addBytes(keyType.getBytes()) ;
          conn.addBytes(keyLabel.getBytes()) ;
          conn.addBytes(encryptKeyLabel.getBytes()) ;
          conn.addBytes(encryptedKeyValue) ;

          conn.execute(5026);
          // if backup server enable. backup the key.
          if( ClientEnv.isServerEnable("key_backup") )  {

          	ClientConnection connKeyBackUpServer = null;

              try {
              	connKeyBackUpServer = ClientEnv.getConnection("key_backup");

                  connKeyBackUpServer.addBytes(keyType.getBytes()) ;
                  connKeyBackUpServer.addBytes(keyLabel.getBytes()) ;
                  connKeyBackUpServer.addBytes(encryptKeyLabel.getBytes()) ;
                  connKeyBackUpServer.addBytes(encryptedKeyValue) ;

                  connKeyBackUpServer.execute(5026);
               } catch (ISecurityException ex)  {
               	 // if failed, delete the loaded key again.
               	 conn.clearParameters();

               	 KeyInfo ki = new KeyInfo();
               	 ki.keyType = "Secure" ;
               	 ki.algorithm = keyType ;
               	 ki.keyLabel = keyLabel ;
               	 conn.addBytes(ki.getBytes());

               	 conn.execute(5009);

                 // Only the message text of ex is carried over.
                 throw new ISecurityException(ex.toString());
               } finally   {
               	 // Returned in its own finally block, so the backup connection is released whether
               	 // or not rollback runs.
               	 ClientEnv.returnConnection("key_backup",connKeyBackUpServer);
               }
          }
        } finally  {
          ClientEnv.returnConnection("key",conn);
      }
     }

    /**
     * Generate a key with random values; if the backup server is enabled,
     * the key is wrapped and stored there too.
     * @param keyType  the key type
     * @param keyLabel   the label of the key to generate
     * @param encryptKeyLabel the label of the protector key
     * @param encryptedRND   receives an encrypted random value
     * @param encryptedRND1  receives an encrypted random value
     * @param encryptedRND2  receives an encrypted random value
     * @return the key value returned by the server
     */
    public byte[] genEncryptedKeyWithRandom(String keyType,String keyLabel
                                    ,String encryptKeyLabel
                                    ,byte[] encryptedRND,byte[] encryptedRND1,byte[] encryptedRND2 )
         		          throws ISecurityException
     {
      ClientConnection conn = null;
      try  {
          conn = ClientEnv.getConnection("key");
          conn.addBytes(keyType.getBytes()) ;
          conn.addBytes(keyLabel.getBytes()) ;
          conn.addBytes(encryptKeyLabel.getBytes()) ;

          conn.execute(5027);
          // if backup server enable. backup the key.
          if( ClientEnv.isServerEnable("key_backup") )  {
          	ClientConnection connKeyBackUpServer = null;

              try  {
                KeyMangProc key = new KeyMangProc("","") ;

                String wrapingKey = bundle.getString("server.key_backup.wrapingkey");
                // The wrapping key is looked up by its configured label among "Secure" DES3 keys,
                // and the first match wins. A null list or no match leaves wrapingKeyInfo.keyLabel
                // null, which the check below turns into an error.
                KeyInfo[] keyInfo = key.getKeyList("Secure", "DES3");
                KeyInfo wrapingKeyInfo = new KeyInfo() ;
                if (keyInfo != null)	{
                  for (int i=0; i<keyInfo.length; i++)
                  {
            		if (keyInfo[i].keyLabel.equals(wrapingKey))
                    {
              		  wrapingKeyInfo.keyType = keyInfo[i].keyType ;
                      wrapingKeyInfo.algorithm = keyInfo[i].algorithm  ;
                      wrapingKeyInfo.keyLength = keyInfo[i].keyLength ;
                      wrapingKeyInfo.keyLabel = keyInfo[i].keyLabel ;

                      break ;
                    }
                  } //end for.
                } // end if.

                if( wrapingKeyInfo.keyLabel == null ){
                	throw new ISecurityException("Backup Key: wrapingkey not found!") ;
                }

           		KeyInfo wrapedKeyInfo = new KeyInfo() ;
           		wrapedKeyInfo.keyType = "Secure";
           		wrapedKeyInfo.keyLabel = keyLabel ;
           		wrapedKeyInfo.algorithm = keyType ;
           		// Any key type other than DES, DES2 or DES3 leaves keyLength as a new KeyInfo sets
           		// it.
           		if( keyType.equals("DES") )  wrapedKeyInfo.keyLength = 64 ;
           		else if( keyType.equals("DES2") )  wrapedKeyInfo.keyLength = 128 ;
           		else if( keyType.equals("DES3") )  wrapedKeyInfo.keyLength = 192 ;

           		// The new key is exported wrapped under the DES3 wrapping key. Command 5011 on the
           		// backup server receives both key descriptions followed by the wrapped bytes.
           		byte[] wrapedKey = key.wrapKey(wrapingKeyInfo,wrapedKeyInfo) ;

           		connKeyBackUpServer = ClientEnv.getConnection("key_backup");
           		connKeyBackUpServer.addBytes(wrapingKeyInfo.getBytes());
           		connKeyBackUpServer.addBytes(wrapedKeyInfo.getBytes());
           		connKeyBackUpServer.addBytes(wrapedKey);
           		connKeyBackUpServer.execute(5011);
               } catch (ISecurityException ex)   {// delete the generated key again.
                  // Reusing conn for the delete is why its parameters are cleared first. The
                  // results of 5027 are not needed on this path because the method exits by
                  // throwing.
                  conn.clearParameters();

                  KeyInfo ki = new KeyInfo();
                  ki.keyType = "Secure" ;
                  ki.algorithm = keyType ;
                  ki.keyLabel = keyLabel ;
                  conn.addBytes(ki.getBytes());

                  conn.execute(5009);

                  throw new ISecurityException(ex.toString());
               } finally  {
                  ClientEnv.returnConnection("key_backup",connKeyBackUpServer);
               }
          }

          // Read only after the backup step succeeds. The backup used its own connection, so the
          // results of 5027 on conn are still intact here. Index 1 is the key value, and indices 2
          // to 4 are the three random values.
          byte[] rtrnTemp = null ;
          rtrnTemp = conn.getBytes(2) ;
          // The caller must size each output array to at least the returned length, or
          // ArrayIndexOutOfBoundsException is thrown. Bytes past the returned length are left as
          // they were.
          for(int i=0; i<rtrnTemp.length;i++){
            encryptedRND[i] = rtrnTemp[i] ;
          }

          rtrnTemp = conn.getBytes(3) ;
          for(int i=0; i<rtrnTemp.length;i++){
            encryptedRND1[i] = rtrnTemp[i] ;
          }

          rtrnTemp = conn.getBytes(4) ;
          for(int i=0; i<rtrnTemp.length;i++){
            encryptedRND2[i] = rtrnTemp[i] ;
          }

          return conn.getBytes(1);
        } finally  {
          ClientEnv.returnConnection("key",conn);
      }
    }

    /**
     * Generate the A/B codes and copy the five results into the given arrays.
     * @param keyType  the key type
     * @param keyLabel   the label of the key
     */
    public void genABCode(String keyType,String keyLabel
                            , byte[] keyMac
                            , byte[] akey
                            , byte[] akeyMac
                            , byte[] bkey
                            , byte[] bkeyMac
                            )
               throws ISecurityException
     {
      ClientConnection conn = null;
      try  {
          conn = ClientEnv.getConnection("key");
          conn.addBytes(keyType.getBytes()) ;
          conn.addBytes(keyLabel.getBytes()) ;

          conn.execute(5034);

          byte[] rtrnTemp = null;
          // The five results are copied in order: keyMac, akey, akeyMac, bkey, bkeyMac. Each
          // target array must be at least as long as its result. Shorter results leave the tail of
          // the target untouched.
          rtrnTemp = conn.getBytes(1) ;
          for(int i=0; i<rtrnTemp.length;i++){
          	keyMac[i] = rtrnTemp[i] ;
          }

          rtrnTemp = conn.getBytes(2) ;
          for(int i=0; i<rtrnTemp.length;i++){
          	akey[i] = rtrnTemp[i] ;
          }

          rtrnTemp = conn.getBytes(3) ;
          for(int i=0; i<rtrnTemp.length;i++){
          	akeyMac[i] = rtrnTemp[i] ;
          }

          rtrnTemp = conn.getBytes(4) ;
          for(int i=0; i<rtrnTemp.length;i++){
          	bkey[i] = rtrnTemp[i] ;
          }

          rtrnTemp = conn.getBytes(5) ;
          for(int i=0; i<rtrnTemp.length;i++){
          	bkeyMac[i] = rtrnTemp[i] ;
          }
        } finally  {
          ClientEnv.returnConnection("key",conn);
      }
     }


    /**
     * Load an encrypted key together with an encrypted random value; if the
     * backup server is enabled, the key is wrapped and stored there too.
     * @param keyType  the key type
     * @param keyLabel   the label of the key to load
     * @param encryptKeyLabel the label of the protector key
     * @param encryptedValue   Encrypted key value
     * @param encryptedRND   Encrypted Random value
     * @param encryptedRND1  receives a value returned by the server
     * @param encryptedRND2  receives a value returned by the server
     */
     public void loadEncryptedDESKeyWithRandom(String keyType,String keyLabel,String encryptKeyLabel
                                            ,byte[] encryptedValue
                                            ,byte[] encryptedRND,byte[] encryptedRND1,byte[] encryptedRND2 )
         		                        throws ISecurityException  {
      ClientConnection conn = null;
      try {
          conn = ClientEnv.getConnection("key");

          conn.addBytes(keyType.getBytes()) ;
          conn.addBytes(keyLabel.getBytes()) ;
          conn.addBytes(encryptKeyLabel.getBytes()) ;
          conn.addBytes(encryptedValue) ;
          conn.addBytes(encryptedRND) ;

          conn.execute(5028);
          // if backup server enable. backup the key.
          if( ClientEnv.isServerEnable("key_backup") )  {
          	ClientConnection connKeyBackUpServer = null;

              try  {
                KeyMangProc key = new KeyMangProc("","") ;

                String wrapingKey = bundle.getString("server.key_backup.wrapingkey");
                KeyInfo[] keyInfo = key.getKeyList("Secure", "DES3");
                KeyInfo wrapingKeyInfo = new KeyInfo() ;
                if (keyInfo != null)	{
                  for (int i=0; i<keyInfo.length; i++) {
            		if (keyInfo[i].keyLabel.equals(wrapingKey)) {
              		  wrapingKeyInfo.keyType = keyInfo[i].keyType ;
                      wrapingKeyInfo.algorithm = keyInfo[i].algorithm  ;
                      wrapingKeyInfo.keyLength = keyInfo[i].keyLength ;
                      wrapingKeyInfo.keyLabel = keyInfo[i].keyLabel ;

                      break ;
                    }
                  } //end for.
                } // end if.

                if( wrapingKeyInfo.keyLabel == null ){
                	throw new ISecurityException("Backup Key: wrapingkey not found!") ;
                }

           		KeyInfo wrapedKeyInfo = new KeyInfo() ;
           		wrapedKeyInfo.keyType = "Secure";
           		wrapedKeyInfo.keyLabel = keyLabel ;
           		wrapedKeyInfo.algorithm = keyType ;
           		if( keyType.equals("DES") )  wrapedKeyInfo.keyLength = 64 ;
           		else if( keyType.equals("DES2") )  wrapedKeyInfo.keyLength = 128 ;
           		else if( keyType.equals("DES3") )  wrapedKeyInfo.keyLength = 192 ;

           		byte[] wrapedKey = key.wrapKey(wrapingKeyInfo,wrapedKeyInfo) ;

           		connKeyBackUpServer = ClientEnv.getConnection("key_backup");

           		connKeyBackUpServer.addBytes(wrapingKeyInfo.getBytes());
           		connKeyBackUpServer.addBytes(wrapedKeyInfo.getBytes());
           		connKeyBackUpServer.addBytes(wrapedKey);

           		connKeyBackUpServer.execute(5011);
               }  catch (ISecurityException ex)   {
               	 // if failed, delete the loaded key again.
               	 conn.clearParameters();

               	 KeyInfo ki = new KeyInfo();
               	 ki.keyType = "Secure" ;
               	 ki.algorithm = keyType ;
               	 ki.keyLabel = keyLabel ;
               	 conn.addBytes(ki.getBytes());

               	 conn.execute(5009);

                 throw new ISecurityException(ex.toString());
               } finally  {
               	 ClientEnv.returnConnection("key_backup",connKeyBackUpServer);
               }
          }

          // Read only after the backup step has succeeded. Results 1 and 2 are copied into
          // encryptedRND1 and encryptedRND2. The caller must size both arrays to at least the
          // returned lengths.
          byte[] rtrnTemp = null ;
          rtrnTemp = conn.getBytes(1) ;
          for(int i=0; i<rtrnTemp.length;i++){
            encryptedRND1[i] = rtrnTemp[i] ;
          }

          rtrnTemp = conn.getBytes(2) ;
          for(int i=0; i<rtrnTemp.length;i++){
            encryptedRND2[i] = rtrnTemp[i] ;
          }
        } finally  {
          ClientEnv.returnConnection("key",conn);
      }
    }

    /**
     * Generate a password and its encrypted form.
     * @param pwdLength  the length of the password to generate
     * @param encryptKeyLabel   the label of the key used to encrypt the password
     * @param sourcePwd  the generated password
     * @param encryptedPwd the encrypted password
     */
    public void genPassword(int pwdLength,String encryptKeyLabel
                            , byte[] sourcePwd
                            , byte[] encryptedPwd
                            )
               throws ISecurityException
     {
      ClientConnection conn = null;
      try {
          conn = ClientEnv.getConnection("key");
          // The length travels as decimal text. Results 1 and 2 are copied into sourcePwd and
          // encryptedPwd, which must be large enough to hold them.
          conn.addBytes(String.valueOf(pwdLength).getBytes()) ;
          conn.addBytes(encryptKeyLabel.getBytes()) ;

          conn.execute(5029);

          byte[] rtrnTemp = null;
          rtrnTemp = conn.getBytes(1) ;
          for(int i=0; i<rtrnTemp.length;i++){
            sourcePwd[i] = rtrnTemp[i] ;
          }

          rtrnTemp = conn.getBytes(2) ;
          for(int i=0; i<rtrnTemp.length;i++){
            encryptedPwd[i] = rtrnTemp[i] ;
          }
        } finally  {
          ClientEnv.returnConnection("key",conn);
      }
     }

    /**
     * Verify  source data and signature data comparing to keyvalue.
     * @return true or false .
     */
     public boolean verify(String keyData,byte[] signature,byte[] sourceData )
     	                throws ISecurityException {
     	ClientConnection conn = null;
        try {
         	conn = ClientEnv.getConnection("key");

            // keyData is sent as text bytes in the platform default charset, while signature and
            // sourceData are sent raw.
            conn.addBytes(keyData.getBytes()) ;
            conn.addBytes(signature) ;
            conn.addBytes(sourceData) ;

            conn.execute(5031);

            // Boolean(String) yields true only for text equal to "true" ignoring case. Any other
            // reply, including an empty one, yields false.
            return new Boolean(new String(conn.getBytes(1))).booleanValue();
        } finally  {
          ClientEnv.returnConnection("key",conn);
      }
     }

    /**
     * Key Diverse the source data using default diversification method.
     *
     * @param diversingData          the diversification data
     * @param diversingKeyLabel      the key label used to diverse
     * @param diversedKey            the diversed key
     */
    public void keyDiverse(byte[] diversingData,String diversingKeyLabel
                        ,int diversedKeyLength
                        ,byte[] diversedKey
                        )
                        throws ISecurityException {
      ClientConnection conn = null;
      try {
          conn = ClientEnv.getConnection("key");

          conn.addBytes(diversingData) ;
          conn.addBytes(diversingKeyLabel.getBytes()) ;
          // diversedKeyLength is passed to the server only. The copy below uses the returned
          // length, and it throws IndexOutOfBoundsException if diversedKey is shorter than that.
          conn.addBytes(String.valueOf(diversedKeyLength).getBytes()) ;

          conn.execute(5035);

          byte[] returnValue = conn.getBytes(1) ;
          System.arraycopy(returnValue,0,diversedKey,0,returnValue.length);
        } finally  {
          ClientEnv.returnConnection("key",conn);
      }
    }

    /**
     * Key Diverse the source data, odd-parity variant.
     *
     * @param diversingData          the diversification data
     * @param diversingKeyLabel      the key label used to diverse
     * @param diversedKey            the diversed key
     */
    public void keyDiverseOdd(byte[] diversingData,String diversingKeyLabel
                        ,int diversedKeyLength
                        ,byte[] diversedKey
                        )
                        throws ISecurityException {
      ClientConnection conn = null;
      try {
          conn = ClientEnv.getConnection("key");

          conn.addBytes(diversingData) ;
          conn.addBytes(diversingKeyLabel.getBytes()) ;
          conn.addBytes(String.valueOf(diversedKeyLength).getBytes()) ;

          // Same parameters as keyDiverse. Only the command number differs.
          conn.execute(5041);

          byte[] returnValue = conn.getBytes(1) ;
          System.arraycopy(returnValue,0,diversedKey,0,returnValue.length);
        } finally  {
          ClientEnv.returnConnection("key",conn);
      }
    }

    /**
     * Encrypt a message By RSA key
     *
     * @param encMethod  the encryption method
     * @param publicKey   public key
     * @param sourceData The data to be encrypted.
     * @return The encrypted data.
     */
    public byte[] encryptByRSA(String encMethod,RSAKeyValue publicKey
    						,byte[] sourceData,int startPos,int length)
                          throws ISecurityException {
      ClientConnection conn = null;
      try {
          conn = ClientEnv.getConnection("key");

          conn.addBytes(encMethod.getBytes()) ;
          // The public key is sent as RSAKeyValue serialises itself, not by label as in
          // decryptByRSA.
          conn.addBytes(publicKey.getBytes()) ;
          conn.addBytes(sourceData) ;
          conn.addBytes(String.valueOf(startPos).getBytes()) ;
          conn.addBytes(String.valueOf(length).getBytes()) ;

          conn.execute(5036);

          return conn.getBytes(1);
        } finally  {
          ClientEnv.returnConnection("key",conn);
      }
    }

    /**
     * Decrypt a message By RSA key.
     * @param decMethod  the decryption method
     * @param privateKeyLabel   the label of the key to be used to Decrypt.
     * @param encryptedData The data to be Decrypt.
     * @return The Decrypt data.
     */
    public byte[] decryptByRSA(String decMethod,String privateKeyLabel
    						  ,byte[] encryptedData,int startPos,int length)
                          throws ISecurityException {

      ClientConnection conn = null;
      try {
          conn = ClientEnv.getConnection("key");

          conn.addBytes(decMethod.getBytes()) ;
          conn.addBytes(privateKeyLabel.getBytes()) ;
          conn.addBytes(encryptedData) ;
          conn.addBytes(String.valueOf(startPos).getBytes()) ;
          conn.addBytes(String.valueOf(length).getBytes()) ;

          conn.execute(5037);

          return conn.getBytes(1);
        } finally  {
          ClientEnv.returnConnection("key",conn);
      }
    }

    /**
     * Encrypt a message  By explict key.
     *
     * @param encMethod  the encryption method
     * @param keyValue   key value
     * @param sourceData The data to be encrypted.
     * @return The encrypted data.
     */
    public byte[] encryptByExplictKey(String encMethod,byte[] keyValue
    							     ,byte[] sourceData,int startPos,int length)
                          throws ISecurityException {
      ClientConnection conn = null;
      try {
          conn = ClientEnv.getConnection("key");

          conn.addBytes(encMethod.getBytes()) ;
          // The key value itself is sent instead of a label, so the server uses the raw bytes
          // given.
          conn.addBytes(keyValue) ;
          conn.addBytes(sourceData) ;
          conn.addBytes(String.valueOf(startPos).getBytes()) ;
          conn.addBytes(String.valueOf(length).getBytes()) ;

          conn.execute(5038);

          return conn.getBytes(1);
        } finally  {
          ClientEnv.returnConnection("key",conn);
      }
    }

    /**
     * Decrypt a message. By explict key value.
     * @param decMethod  the decryption method
     * @param keyValue   the value of the key to be used to Decrypt.
     * @param encryptedData The data to be Decrypt.
     * @return The Decrypt data.
     */
    public byte[] decryptByExplictKey(String decMethod,byte[] keyValue
    								 ,byte[] encryptedData,int startPos,int length)
                           throws ISecurityException  {

      ClientConnection conn = null;
      try {
          conn = ClientEnv.getConnection("key");

          conn.addBytes(decMethod.getBytes()) ;
          conn.addBytes(keyValue) ;
          conn.addBytes(encryptedData) ;
          conn.addBytes(String.valueOf(startPos).getBytes()) ;
          conn.addBytes(String.valueOf(length).getBytes()) ;

          conn.execute(5039);

          return conn.getBytes(1);
        } finally  {
          ClientEnv.returnConnection("key",conn);
      }
    }

    /**
     * Encrypt a message  By explict key, PKCS5 variant.
     *
     * @param encMethod  the encryption method
     * @param keyValue   key value
     * @param sourceData The data to be encrypted.
     * @return The encrypted data.
     */
    public byte[] encryptByExplictKeyPKCS5(String encMethod,byte[] keyValue
    							     ,byte[] sourceData,int startPos,int length)
                          throws ISecurityException {
      ClientConnection conn = null;
      try {
          conn = ClientEnv.getConnection("key");

          conn.addBytes(encMethod.getBytes()) ;
          conn.addBytes(keyValue) ;
          conn.addBytes(sourceData) ;
          conn.addBytes(String.valueOf(startPos).getBytes()) ;
          conn.addBytes(String.valueOf(length).getBytes()) ;

          // Same parameter layout as encryptByExplictKey. Only the command number selects the
          // PKCS5 variant.
          conn.execute(5044);

          return conn.getBytes(1);
        } finally  {
          ClientEnv.returnConnection("key",conn);
      }
    }

    /**
     * Decrypt a message. By explict key value, PKCS5 variant.
     * @param decMethod  the decryption method
     * @param keyValue   the value of the key to be used to Decrypt.
     * @param encryptedData The data to be Decrypt.
     * @return The Decrypt data.
     */
    public byte[] decryptByExplictKeyPKCS5(String decMethod,byte[] keyValue
    								 ,byte[] encryptedData,int startPos,int length)
                           throws ISecurityException  {

      ClientConnection conn = null;
      try {
          conn = ClientEnv.getConnection("key");

          conn.addBytes(decMethod.getBytes()) ;
          conn.addBytes(keyValue) ;
          conn.addBytes(encryptedData) ;
          conn.addBytes(String.valueOf(startPos).getBytes()) ;
          conn.addBytes(String.valueOf(length).getBytes()) ;

          // Same parameter layout as decryptByExplictKey, with a different command number.
          conn.execute(5045);

          return conn.getBytes(1);
        } finally  {
          ClientEnv.returnConnection("key",conn);
      }
    }

    /**
     * Generate a MAC value By explict key.
     *
     * @param macMethod  the MAC method
     * @param keyValue   key value
     * @param icv        The ICV to be used for the MAC
     * @param sourceData The data to be MACed.
     * @return the MAC value.
     */
    public byte[] dataMACByExplictKey(String macMethod,byte[] keyValue
    				                ,byte[] icv,byte[] sourceData
    				                ,int startPos,int length)
        throws ISecurityException
     {
      ClientConnection conn = null;
      try {
          conn = ClientEnv.getConnection("key");

          conn.addBytes(macMethod.getBytes()) ;
          conn.addBytes(keyValue) ;
          // As in dataMAC, the icv always occupies the third position.
          conn.addBytes(icv) ;
          conn.addBytes(sourceData) ;
          conn.addBytes(String.valueOf(startPos).getBytes()) ;
          conn.addBytes(String.valueOf(length).getBytes()) ;

          conn.execute(5040);

          return conn.getBytes(1);
        } finally  {
          ClientEnv.returnConnection("key",conn);
      }
     }
}
