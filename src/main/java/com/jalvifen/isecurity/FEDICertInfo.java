/*
 * Holds the descriptive fields of one FEDI certificate as stored on the server, and converts them
 * to and from a length-prefixed binary record. parse sends raw certificate bytes to a "cert"
 * connection with command 8001 and turns each returned result into an instance through decode.
 * getBytes writes the eleven string fields in a fixed order, and decode reads them back in that
 * same order, so the two methods must change together. The date, status and type setters check
 * their input before storing it, while decode fills the fields directly with no checks.
 */
package com.jalvifen.isecurity;

import com.jalvifen.isecurity.client.ClientConnection;
import com.jalvifen.isecurity.client.ClientEnv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 此類別用於描述 FEDI Certificate 的基本資料，主要存於具 FEDI 功能
 * 之 ISecurity Server。
 */
public class FEDICertInfo {
    /**
     * 日期時間格式(YYYYMMDDHHmmSS)
     */
    public static final String DATE_FORMAT = "yyyyMMddHHmmss";
    /**
     * 用途：簽章
     */
    public static final String USAGE_SIGN  = "Sign";
    /**
     * 用途：加密
     */
    public static final String USAGE_ENC   = "Encrypt";
    /**
     * 新舊：舊
     */
    public static final String OLDNEW_OLD = "Old";
    /**
     * 新舊：新
     */
    public static final String OLDNEW_NEW = "New";
    /**
     * 狀態：有效
     */
    public static final String STATUS_VALID = "Valid";
    /**
     * 狀態：暫停使用
     */
    public static final String STATUS_SUSPEND = "Suspend";
    /**
     * 狀態：註銷
     */
    public static final String STATUS_REVOKED = "Revoked";
    /**
     * 類型：自己使用
     */
    public static final String TYPE_SELF = "Self";
    /**
     * 類型：夥伴使用
     */
    public static final String TYPE_PARTNER = "Partner";
    /**
     * 類型：User Certificate
     */
    public static final String TYPE_USER = "User";
    /**
     * 類型：CA Certificate
     */
    public static final String TYPE_CA = "CA";
    
    /**
     * The eleven fields below are written by getBytes and read by decode in exactly this
     * declaration order; adding, removing or reordering one means changing both methods and every
     * peer that reads the record.
     */
    private String issuerSID1 	= null;
    private String issuerSID2  	= null;
    private String subjectSID1  = null;
    private String subjectSID2  = null;
    private String serialNumber = null;
    /**
     * Through setStartDate and setEndDate these hold only strings that pass isValidDateTime,
     * fourteen digits yyyyMMddHHmmss; decode stores whatever text the server sent.
     */
    private String startDate  	= null;	// Format : YYYYMMDDHHMMSS
    private String endDate  	= null; // Format : YYYYMMDDHHMMSS
    /**
     * setStatus and setCertType store one of the class constants, but decode copies the server's
     * text as is, so compare case-insensitively if values may come from either path.
     */
    private String status    	= null; // Valid, Suspend, Revoked
    private String certType  	= null; // CA, Partner, Self
    private String nameId    	= null;
    private String keyLabl		= null; // 僅 Certificate Type = Self 使用

    /**
     * 解析 FEDI Certificate(Binary Data) 之相關資訊
     * @param fediCertificate Binary Data 之 FEDI Cert
     * @return FEDI Cert 相關資訊
     * @throws ISecurityException
     */
    public static FEDICertInfo[] parse(byte[] fediCertificate) throws ISecurityException {
    	// Passing a null connection makes parse borrow its own "cert" connection from ClientEnv
    	// and return it when done.
    	return parse(null, fediCertificate);
    }

    protected static FEDICertInfo[] parse(ClientConnection certConn, byte[] fediCertificate) throws ISecurityException {
    	FEDICertInfo[] certs = null;
    	ClientConnection conn = null;
   
    	try {
    		// A connection supplied by the caller is used as is and left open for the caller;
    		// otherwise one is taken from the "cert" pool.
    		if(certConn != null ) {
    			conn = certConn;
    		}
    		else {
    			conn = ClientEnv.getConnection("cert");
    		}
    		// Parameters are cleared first, so values left on a reused connection by an earlier
    		// call are not sent with this request.
    		conn.clearParameters();
    		conn.addBytes(fediCertificate);
    		conn.execute(8001); // Parse Certificate
    		
    		// With zero results certs stays null, so callers get null rather than an empty array.
    		if(conn.getResultCount() > 0) {
    			certs = new FEDICertInfo[conn.getResultCount()];
    		}
        
    		for(int i=0; i<conn.getResultCount(); i++) {
    			// Results are numbered from 1: with two results, certs[0] is decoded from
    			// getBytes(1) and certs[1] from getBytes(2).
    			certs[i] = decode(conn.getBytes(i+1));
    		}
    	}
    	finally {
    		// Runs on both success and exception, and gives back only a connection this method
    		// borrowed; a caller-supplied certConn stays with its owner.
    		if(certConn == null) {
    			ClientEnv.returnConnection("cert", conn);
    		}
    	}
    	return certs;
    }
    
    public void setIssuerSID1(String s) {
    	issuerSID1 = s;
    }
    public void setIssuerSID2(String s) {
    	issuerSID2 = s;
    }
    public void setSubjectSID1(String s) {
    	subjectSID1 = s;
    }
    public void setSubjectSID2(String s) {
    	subjectSID2 = s;
    } 
    public void setSerialNumber(String s) {
    	serialNumber = s;
    }
    public void setStartDate(String s) throws ISecurityException {
    	// The text must survive a parse-and-format round trip unchanged, so wrong lengths, extra
    	// characters and out-of-range fields are all rejected before the field is touched.
    	if( ! isValidDateTime(s) ) {
    		throw new ISecurityParameterException("not valid Start Date, the format must be \"yyyyMMddHHmmss\" !");
    	}
    	startDate = s;
    }
    public void setEndDate(String s) throws ISecurityException {
    	if( ! isValidDateTime(s) ) {
    		throw new ISecurityParameterException("not valid End Date, the format must be \"yyyyMMddHHmmss\" !");
    	}
    	endDate = s;
    }
    public void setStatus(String s) throws ISecurityException {
    	// Matching ignores case and stores the canonical constant, so "valid" is kept as "Valid";
    	// a null argument throws NullPointerException from equalsIgnoreCase.
    	if( s.equalsIgnoreCase(STATUS_VALID) ) {
    		status = STATUS_VALID;
    	}
    	else if( s.equalsIgnoreCase(STATUS_REVOKED) ) {
    		status = STATUS_REVOKED;
    	}
    	else if( s.equalsIgnoreCase(STATUS_SUSPEND) ) {
    		status = STATUS_SUSPEND;
    	}
    	else {
    		// Any other value throws, and the previous status is kept.
    		throw new ISecurityParameterException("Certificate Status must be Valid, Revoked or Suspend");
    	}
    }
    
    /**
     * Only CA, Partner and Self are accepted; TYPE_USER is not one of the accepted values, and
     * null throws NullPointerException.
     */
    public void setCertType(String s) throws ISecurityException {
    	if( s.equalsIgnoreCase(TYPE_CA) ) {
    		certType = TYPE_CA;
    	}
    	else if( s.equalsIgnoreCase(TYPE_PARTNER) ) {
    		certType = TYPE_PARTNER;
    	}
    	else if( s.equalsIgnoreCase(TYPE_SELF) ) {
    		certType = TYPE_SELF;
    	}
    	else {
    		throw new ISecurityParameterException("Certificate Type must be CA, Partner or Self");
    	}
    }

    public void setNameId(String s) {
    	nameId = s;
    }
    public void setKeyLabl(String s) {
    	keyLabl = s;
    }
    
    /**
     * 取得 Certificate 之 Issuer SID1 
     * @return SID1
     */
    public String getIssuerSID1() {
    	return issuerSID1;
    }
    /**
     * 取得 Certificate 之 Issuer SID2 
     * @return SID2
     */
    public String getIssuerSID2() {
    	return issuerSID2;
    }
    /**
     * 取得 Certificate 之 Subject SID1 
     * @return SID1
     */
    public String getSubjectSID1() {
    	return subjectSID1;
    }
    /**
     * 取得 Certificate 之 Subject SID2 
     * @return SID2
     */
    public String getSubjectSID2() {
    	return subjectSID2;
    } 
    /**
     * 取得 Certificate 之 序號 
     * @return 序號
     */
    public String getSerialNumber() {
    	return serialNumber;
    }
    /**
     * 取得 Certificate 之 起始日期 
     * @return 起始日期
     */
    public String getStartDate() {
    	return startDate;
    }
    /**
     * 取得 Certificate 之 結束日期 
     * @return 結束日期
     */
    public String getEndDate() {
    	return endDate;
    }
    /**
     * 取得 Certificate 之 狀態 
     * @return 狀態
     */
    public String getStatus() {
    	return status;
    }
    /**
     * 取得 Certificate 之 類型 
     * @return 類型
     */
    public String getCertType() {
    	return certType;
    }
    /**
     * 取得 Certificate 之 NameID
     * @return NameID
     */
    public String getNameId() {
    	return nameId;
    }
    /**
     * 取得 Certificate 之 Key Label : Only for Cert Type = Self
     * @return Key Label
     */
    public String getKeyLabel() {
    	return keyLabl;
    }
    
    /**
     * 將此 Object 資訊包裝成 byte[]
     * @return Binary Data 格式
     */
    public final byte[] getBytes() {
        // Each field is written as a four-byte big-endian length from writeInt, followed by that
        // many bytes.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);

        try {
        	// A null field is written as length 0 with no bytes following.
        	if( issuerSID1 == null ) {
        		dataOut.writeInt(0);
        	}
        	else {
        		// String.getBytes uses the platform default charset, and the length is a byte
        		// count, not a character count; decode rebuilds text with the same default, so
        		// both ends need matching defaults for non-ASCII text.
        		byte[] data = issuerSID1.getBytes();
        		dataOut.writeInt(data.length);
        		dataOut.write(data, 0, data.length);
        	}
        	if( issuerSID2 == null ) {
        		dataOut.writeInt(0);
        	}
        	else {
        		byte[] data = issuerSID2.getBytes();
        		dataOut.writeInt(data.length);
        		dataOut.write(data, 0, data.length);
        	}
        	if( subjectSID1 == null ) {
        		dataOut.writeInt(0);
        	}
        	else {
        		byte[] data = subjectSID1.getBytes();
        		dataOut.writeInt(data.length);
        		dataOut.write(data, 0, data.length);
        	}
        	if( subjectSID2 == null ) {
        		dataOut.writeInt(0);
        	}
        	else {
        		byte[] data = subjectSID2.getBytes();
        		dataOut.writeInt(data.length);
        		dataOut.write(data, 0, data.length);
        	}
        	if( serialNumber == null ) {
        		dataOut.writeInt(0);
        	}
        	else {
        		byte[] data = serialNumber.getBytes();
        		dataOut.writeInt(data.length);
        		dataOut.write(data, 0, data.length);
        	}
        	if( startDate == null ) {
        		dataOut.writeInt(0);
        	}
        	else {
        		byte[] data	= startDate.getBytes();
        		dataOut.writeInt(data.length);
        		dataOut.write(data, 0, data.length);
        	}
        	if( endDate == null ) {
        		dataOut.writeInt(0);
        	}
        	else {
        		byte[] data	= endDate.getBytes();
        		dataOut.writeInt(data.length);
        		dataOut.write(data, 0, data.length);
        	}
        	if( status == null ) {
        		dataOut.writeInt(0);
        	}
        	else {
        		byte[] data	= status.getBytes();
        		dataOut.writeInt(data.length);
        		dataOut.write(data, 0, data.length);
        	}
        	if( certType == null ) {
        		dataOut.writeInt(0);
        	}
        	else {
        		byte[] data	= certType.getBytes();
        		dataOut.writeInt(data.length);
        		dataOut.write(data, 0, data.length);
        	}
        	if( nameId == null ) {
        		dataOut.writeInt(0);
        	}
        	else {
        		byte[] data	= nameId.getBytes();
        		dataOut.writeInt(data.length);
        		dataOut.write(data, 0, data.length);
        	}
        	if( keyLabl == null ) {
        		dataOut.writeInt(0);
        	}
        	else {
        		byte[] data	= keyLabl.getBytes();
        		dataOut.writeInt(data.length);
        		dataOut.write(data, 0, data.length);
        	}
    	
        }
        catch(Exception ex) {}
        
        return byteOut.toByteArray();
    }

    /**
     * 由 byte[] 轉換成 Object (Binary Data to Object)
     * @param objData byte[] data
     * @return 此 object
     * @throws ISecurityException
     */
    protected static final FEDICertInfo decode(byte[] objData) throws ISecurityException {

        // Reads back the layout written by getBytes: for each field in declaration order, an int
        // length and then that many bytes.
        ByteArrayInputStream byteIn = new ByteArrayInputStream(objData);
        DataInputStream dataIn = new DataInputStream(byteIn);

        FEDICertInfo certInfo = new FEDICertInfo();
        
        try {
	        int len = 0;
	        
	        // readInt takes four big-endian bytes; a record too short for this throws
	        // EOFException, which is wrapped below.
	        len = dataIn.readInt();
	        // Length 0 gives null, so an empty string written by getBytes comes back as null, not
	        // "".
	        if(len == 0) {
	        	certInfo.issuerSID1 = null;
	        }
	        else {
	        	// A negative length makes this allocation throw NegativeArraySizeException, which
	        	// is also wrapped below.
	        	byte[] data = new byte[len];
	        	dataIn.read(data, 0, len);
	        	certInfo.issuerSID1 = new String(data);
	        }
	        
	        len = dataIn.readInt();
	        if(len == 0) {
	        	certInfo.issuerSID2 = null;
	        }
	        else {
	        	byte[] data = new byte[len];
	        	dataIn.read(data, 0, len);
	        	certInfo.issuerSID2 = new String(data);
	        }
	        
	        len = dataIn.readInt();
	        if(len == 0) {
	        	certInfo.subjectSID1 = null;
	        }
	        else {
	        	byte[] data = new byte[len];
	        	dataIn.read(data, 0, len);
	        	certInfo.subjectSID1 = new String(data);
	        }
	        
	        len = dataIn.readInt();
	        if(len == 0) {
	        	certInfo.subjectSID2 = null;
	        }
	        else {
	        	byte[] data = new byte[len];
	        	dataIn.read(data, 0, len);
	        	certInfo.subjectSID2 = new String(data);
	        }
	        
	        len = dataIn.readInt();
	        if(len == 0) {
	        	certInfo.serialNumber = null;
	        }
	        else {
	        	byte[] data = new byte[len];
	        	dataIn.read(data, 0, len);
	        	certInfo.serialNumber = new String(data);
	        }
	        
	        len = dataIn.readInt();
	        if(len == 0) {
	        	certInfo.startDate = null;
	        }
	        else {
	        	byte[] data = new byte[len];
	        	dataIn.read(data, 0, len);
	        	certInfo.startDate = new String(data);
	        }
	        
	        len = dataIn.readInt();
	        if(len == 0) {
	        	certInfo.endDate = null;
	        }
	        else {
	        	byte[] data = new byte[len];
	        	dataIn.read(data, 0, len);
	        	certInfo.endDate = new String(data);
	        }
	        
	        len = dataIn.readInt();
	        if(len == 0) {
	        	certInfo.status = null;
	        }
	        else {
	        	byte[] data = new byte[len];
	        	dataIn.read(data, 0, len);
	        	certInfo.status = new String(data);
	        }
	        
	        len = dataIn.readInt();
	        if(len == 0) {
	        	certInfo.certType = null;
	        }
	        else {
	        	byte[] data = new byte[len];
	        	dataIn.read(data, 0, len);
	        	certInfo.certType = new String(data);
	        }
	        
	        len = dataIn.readInt();
	        if(len == 0) {
	        	certInfo.nameId = null;
	        }
	        else {
	        	byte[] data = new byte[len];
	        	dataIn.read(data, 0, len);
	        	certInfo.nameId = new String(data);
	        }
	        
	        len = dataIn.readInt();
	        if(len == 0) {
	        	certInfo.keyLabl = null;
	        }
	        else {
	        	byte[] data = new byte[len];
	        	dataIn.read(data, 0, len);
	        	certInfo.keyLabl = new String(data);
	        }
            
	        return certInfo;
        } catch (Exception ex) {
            // Every failure, including EOF and bad lengths, is rethrown as ISecurityException
            // carrying only the original message, not the original exception.
            throw new ISecurityException(ex.getMessage());
        }
    }

    /**
     * Checks that datetime matches yyyyMMddHHmmss exactly, by parsing it and formatting the result
     * back.
     */
    private boolean isValidDateTime(String datetime){
    	// A new formatter is built on each call, so calls share no formatter state.
    	SimpleDateFormat sdf= new SimpleDateFormat(DATE_FORMAT);
    	try {
    		// The formatter is lenient by default: an out-of-range month such as 13 rolls into the
    		// next year instead of failing, which is why the format check below is needed. A null
    		// argument throws NullPointerException, which is not caught here.
    		Date dt = sdf.parse(datetime);
    		if(dt == null) {
	    		return false;
	    	}
    		// The round trip catches what lenient parsing accepts: a month of 13 formats back as a
    		// different string, and text shorter or longer than fourteen characters cannot match,
    		// so both return false.
    		if( datetime.equals(sdf.format(dt)) ){
    			return true;
		    }
    		else {
    			return false;
    		}
    	}catch(ParseException e){
    		return false;
    	}
    }
}
