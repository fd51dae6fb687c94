/*
 * Re-encrypts part of a buffer under another method and key. It decrypts length bytes from
 * startPos using decMethod and decKeyId, passes the plain bytes through SecurityUtil.bin2Hex, then
 * encrypts the whole converted buffer with encMethod and encKeyId. main runs one sample
 * translation and prints the result through bin2Hex.
 */
package com.jalvifen.isecurity;

/**
 * Password Procedure<br>
 */
public class PasswordProc {

	public static byte[] translate(		byte[] data,  
										String decMethod,    //原來解密方式, DES,decMethod,
										String decKeyId,    //原來解密金鑰,到ICMP介接,decKeyId,
										String encMethod,   //將來加密方式, 自己是3DES, encMethod,
										String encKeyId,   //將來加密金鑰,ICMP是, ESK_KEY_ID,
										int startPos,   			//起始位置
										int length)  			//拿取的長度
										throws ISecurityException {
	
		SecurityUtil secUtil = new SecurityUtil();
		byte[] plain = secUtil.decrypt(decMethod, decKeyId, data,startPos,length);
		byte[] plainHEX = SecurityUtil.bin2Hex(plain);
		
		
		
		return secUtil.encrypt(encMethod, encKeyId, plainHEX,0,plainHEX.length);
	}

	public static void main(String[] args) throws Exception {

		byte[] inData = "12345678".getBytes();	
		byte[] outData = translate(inData, "DES","ATMTest", "DES2","LDAPDES2",0,inData.length);
			
		System.out.println("result: " + new String(SecurityUtil.bin2Hex(outData)));
		

	}
}
