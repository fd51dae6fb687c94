/*
 * Wraps one TCP connection to a server and runs request/reply exchanges over it with a
 * length-prefixed binary framing. execute writes the action id, the parameter count and each
 * parameter, which is file contents or a byte array preceded by a long length. It then reads a
 * reply in the same form into the caller's list and keeps the reply's action id. verifySocket and
 * close send fixed integer codes, and reConnect rebuilds the socket and streams from the stored
 * address and read timeout.
 */
package com.jalvifen.isecurity.client;

import com.jalvifen.isecurity.ISecurityException;
import com.jalvifen.isecurity.Parameter;
import com.jalvifen.isecurity.util.Log;
import com.jalvifen.isecurity.util.TimedSocket;

import java.io.DataInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;

public class ClientSocket{
	private Socket socket = null;
	/**
	 * Holds the action just sent, then is overwritten by the action id read from the reply, so
	 * getAction returns the reply's action.
	 */
	private int actID = 0;
	/**
	 * Passed to execute by default; there it appears only in log messages.
	 */
	private int father = 0;
	private DataInputStream inStream = null;
	private DataOutputStream outStream = null;
	private String ip = null;
	private int port = 0;
	/**
	 * Read timeout in milliseconds, reused by reConnect.
	 */
	private int tomsec = 0;
	private String serverName = null;
	private String propName = null;
	/**
	 * Connect timeout, kept separate from the read timeout.
	 */
	private static final int iniTO = 2*1000; //2 seconds

	private Log log = null;
	
	protected ClientSocket(String svrName, String prop, String ip, int port, int toMSec,
                        int father) throws ISecurityException{
		try {
            String logAppendName = "";
            // Only in this log mode does each server get its own log file; otherwise all sockets
            // share one.
            if (ClientEnv.getLogMode() == ClientEnv.LOG_EACH_CHECKPOOL_EACH_CONN) {
                logAppendName = Log.getLogFileNameGap()+svrName;
            }
            log = new Log("isec" + Log.getLogFileNameGap() + "conn" + logAppendName, 
                    "ClientSocket");
            
			this.father = father;
			this.ip = ip;
			this.port = port;
			tomsec = toMSec;

            /**
             * when get the socket connection from server, first initiate the
             *   socket connection timeout as 2 seconds. If can not get the connection
             *   in 2 seconds, throw the exception about connection timeout.
             */
            socket = TimedSocket.getSocket(this.ip, this.port, iniTO);
			// A linger time of 0 makes close reset the connection at once instead of waiting to
			// flush unsent data.
			socket.setSoLinger(true, 0);
            //set default socket read timeout for initiation
            socket.setSoTimeout(tomsec);

			inStream = new DataInputStream(socket.getInputStream());
			outStream = new DataOutputStream(socket.getOutputStream());
            
            //set socket read timeout
            socket.setSoTimeout(toMSec);
            
            this.serverName = svrName;
            this.propName = prop;
		}
		catch (Exception ex) {
			// Any setup failure is rethrown as ISecurityException carrying only the original
			// message.
			throw new ISecurityException(ex.getMessage());
		}
	}

	protected void execute(int action, java.util.ArrayList parms) throws IOException{
		execute(action, parms, father);
	}

	/**
	 * Sends and then reads on the same streams; parms is the request on the way in and is replaced
	 * by the reply.
	 */
	protected void execute(int action, java.util.ArrayList parms, int father) throws IOException{
		actID = action;
        String m = "[" + serverName + "]["+ propName + "]conn[" + father + "]socket[" + hashCode()
                     + "] execute("+ port +") action[" + actID + "]";
        log.debug(m, "send()..");
        send(parms);
        log.debug(m, "receive()..");
        receive(parms);
        log.debug(m, "receive() done");
	}

	protected int getAction(){
		return actID;
	}

	/**
	 * Saves the current read timeout, allows 2 s for the exchange and expects the code 168 echoed
	 * back. The saved timeout is restored only on success; any other reply or error throws
	 * ISecurityException.
	 */
	protected void verifySocket() throws ISecurityException
	{
        String m = "[" + hashCode()+ "] verifySocket(" + ip + ")(" + port + ") ";
        int tomsec = 0;
        try{
            tomsec = socket.getSoTimeout();
            //set timeout for 2 seconds
            socket.setSoTimeout(2 *1000);
        }catch(Exception ex)
        {    
            ex.printStackTrace();
        }
		try{
			//the server echoes the verify code back
			outStream.writeInt(168);
			outStream.flush();
            int rsp = inStream.readInt();
            if(rsp==168){
                socket.setSoTimeout(tomsec);
                
                return;
            }
		}
		catch (Exception ex) {
			log.debug(m, "verify ex["+ex+"]");
		}
		throw new ISecurityException("Connection is closed !");
	}
    
	private void send(java.util.ArrayList parms) throws java.io.IOException {
		outStream.writeInt(actID);

		outStream.writeInt(parms.size());

		for (int i = 0; i < parms.size(); i++) {
			Parameter obj = (Parameter) parms.get(i);

			//type 1: file parameter, sent by content
			if(obj.parmType==Parameter.PARM_FILE)
			{
				if (obj.filePath == null || obj.filePath.equals("")) {
					throw new IOException("File Path is invalid !");
				}
				File file = new File(obj.filePath);
				if (!file.isFile()) {
					throw new IOException("File is invalid !");
				}
				// The limit is 10*1024*1000 = 10,240,000 bytes; parameters before this one have
				// already been written when it throws.
				if(file.length()>10*1024*1000){
					throw new IOException("File size is too large !");
				}
				// The length goes first so the reader knows how many bytes follow; the file is
				// then copied in 10 KB chunks.
				outStream.writeLong(file.length());
				FileInputStream fis = new FileInputStream(file);
				byte[] inData = new byte[10 * 1024];
				int readLen = 0;
				while ( (readLen = fis.read(inData)) > 0) {
					outStream.write(inData, 0, readLen);
				}
				fis.close();
			}
			else {
				outStream.writeLong(obj.data.length);
				outStream.write(obj.data, 0, obj.data.length);
			}
		}
		outStream.flush();
    }

	private void receive(java.util.ArrayList parms) throws IOException {
		// The reply's action id replaces the one sent.
		actID = inStream.readInt();
		// Cleared before reading, so after a read failure the list holds only the parameters read
		// so far.
		parms.clear();
		int argNum = inStream.readInt();
		for (int i = 0; i < argNum; i++) {
			Parameter obj = new Parameter();
			obj.parmType = Parameter.PARM_BYTES;
			long dataLen = inStream.readLong();
			// The length must fit an int and be non-negative before any buffer is sized from it.
			if (dataLen < 0 || dataLen > Integer.MAX_VALUE) {
				throw new IOException("Parameter length is invalid !");
			}
			//based on message protocol, when this function returned,
			//		message body should already read out.
			//		Normally this function should not be with exception, except when
			//		timeout exception or other exception
			obj.data = readData((int) dataLen);
			parms.add(obj);
		}
	}

	/**
	 * Loops because a read may return fewer bytes than asked; 25000 bytes arrive as at least 10240
	 * + 10240 + 4520. The initial buffer is capped at 10 KB, so a large declared length does not
	 * allocate up front.
	 */
	private byte[] readData(int dataLen) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(dataLen, 10 * 1024));
		byte[] chunk = new byte[10 * 1024];
		int remaining = dataLen;
		while (remaining > 0) {
			int n = inStream.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException("Connection closed while reading parameter !");
			}
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}


	/**
	 * Sends code 110 before closing; errors are ignored, and the finally block closes the socket
	 * again in case an earlier step threw.
	 */
	protected void close(){
		try {
			//notify the server of the disconnect
			outStream.writeInt(110);
			outStream.flush();
			inStream.close();
			outStream.close();
			socket.close();
		}
		catch (Exception ex) {
		}
		finally {
			try {
				socket.close();
			}
			catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Errors while closing the old streams are ignored. The new socket gets the same connect
	 * timeout, linger and read timeout as in the constructor.
	 */
	protected void reConnect() throws ISecurityException
	{
        try {
			outStream.close();
			inStream.close();
			socket.close();
		}
		catch (Exception ex1){
		}
        
		try{
			socket = TimedSocket.getSocket(ip, port, iniTO);
			socket.setSoLinger(true,0);
            //set socket read timeout
            socket.setSoTimeout(tomsec);
			inStream = new DataInputStream(socket.getInputStream());
			outStream = new DataOutputStream(socket.getOutputStream());
            
  			socket.setSoTimeout(tomsec);
        }
		catch (Exception ex1){
			throw new ISecurityException(ex1.getMessage());
		}
	}
	
	/**
	 * Closes the connection when the object is finalized, which also sends the disconnect code.
	 */
	protected void finalize() throws Throwable{
		close();
		super.finalize();
	}
	
    protected String getServerName() {
        return serverName;
    }
    
    protected String getPropertyName() {
        return propName;
    }
}
