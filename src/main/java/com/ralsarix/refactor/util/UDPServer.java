/*
 * Drives a singleton UDP client that sends one text command at a time to a configured address and
 * port and hands replies to registered listeners. sendMessage stores the command under sendLock
 * and starts a receiver thread when none is running. That thread sends the pending command and
 * then does one of two things. Normally it waits for a single reply, passes it to receive() and
 * ends. After a "start_measure" command it keeps reading a stream instead, framing 20-byte packets
 * behind a "data" header and passing each one whose checksum matches to receivePacket(). A 5 s
 * receive timeout or any other error ends the thread and calls receiveError(). Changing the port
 * or address stops a running receiver.
 */
package com.ralsarix.refactor.util;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.CopyOnWriteArrayList;

public class UDPServer {
    private static final String TAG = "UDPServer";
    private String address;
    private String port;
    /**
     * Pending command guarded by sendLock; the receiver thread sends it on its next loop pass and
     * resets it to "", so each value goes out once.
     */
    private String sendMessage = "";
    private final Object sendLock = new Object();
    private MyDatagramReceiver myDatagramReceiver = null;
    private String startMsg = "";
    
    public interface UDPServerListener{
	    public void receive(UDPServer server,String receivedText,String from);
	    public void receiveError(UDPServer server,String errorStr);
	    public void sendMesageError(UDPServer server,String errorStr);
	    public void receivePacket(UDPServer server, byte[]data, String from, int offset);
    };
    
    // Added and removed on other threads while the receiver thread walks it.
    private CopyOnWriteArrayList<UDPServerListener> listeners=new CopyOnWriteArrayList<UDPServerListener>();
        
    /**
     * Shared by both getInstance forms; created on the first two-argument call.
     */
    private static UDPServer uniqInstance;
    
    private UDPServer(String port, String address){
    	this.address=address;
    	this.port=port;
    }
    
    /**
     * Later calls reuse the instance, and setPort and setAddress each stop a running receiver
     * before applying the new value.
     */
    public static UDPServer getInstance(String _port, String _address){
    	if (uniqInstance==null){
    		uniqInstance=new UDPServer(_port, _address);
    	}else{
    		uniqInstance.setPort(_port);
    		uniqInstance.setAddress(_address);
    	}
    	
		return uniqInstance;
	}
    
    /**
     * Returns null until the two-argument form has run once.
     */
    public static UDPServer getInstance(){
		return uniqInstance;
	}
    
    /**
     * The contains check keeps one entry per listener, so none is called twice per event.
     */
    public void addListener(UDPServerListener listener){
    	if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(UDPServerListener listener){
    	if (listeners.contains(listener)) listeners.remove(listener);
    }
    
    public void clearListeners(){
    	listeners.clear();
    }
    
    public void setPort(String _port){
    	// The running thread resolved its address at start, so it is stopped first; the next
    	// sendMessage starts a fresh receiver with the new values.
    	if (isRunning()) stopServer(); 
    	this.port=_port;
    }
    public void setAddress(String _address){
    	if (isRunning()) stopServer(); 
    	this.address=_address;
    }
    
    public int getPort(){
    	return Integer.parseInt(port);
    }
    
    public void startServer(){
    	// kill only clears the flag, so the old thread can still be blocked in receive until a
    	// datagram arrives or its 5 s timeout fires, while the new thread already runs.
    	if (this.isRunning()) myDatagramReceiver.kill();    	
    	myDatagramReceiver = new MyDatagramReceiver(this);
    	myDatagramReceiver.start();    	
    }
    
    public void stopServer(){
    	if (myDatagramReceiver != null){ //стоп если было что стопать
    		// Queues "close\n" for the running loop to send, then sleeps 100 ms to give it a
    		// chance before the flag is cleared and the reference dropped.
    		sendMessage("close\n");
    		try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} //specially for stop quickly   			
    		myDatagramReceiver.kill();
    		myDatagramReceiver=null;
    	}
    }
    
    public boolean isRunning(){
    	// False both with no receiver and once its loop flag is cleared, which is also what makes
    	// sendMessage start a new thread after a reply.
    	return myDatagramReceiver != null && myDatagramReceiver.isRunning();
    }
    
    private class MyDatagramReceiver extends Thread {
        private static final int MAX_UDP_DATAGRAM_LEN = 16386;
        private boolean bKeepRunning = true;
        private String lastMessage = "";
        private UDPServer parent;
		
        private DatagramPacket packet;

        
        public MyDatagramReceiver(UDPServer parent) {
        	this.parent=parent;
        }
        
        private byte[] dataBuffer;
        private int packetLen;
        private int _adcBufferPos;
        
        public void run() {
        	String message="";
            Boolean isMeasuring=false;
        	
            DatagramSocket datagramSocket = null;
			try {			
				// Unbound socket on an ephemeral local port; replies come back to that port, and
				// each receiver thread opens its own.
				datagramSocket = new DatagramSocket();                
				datagramSocket.setReceiveBufferSize(120000);
                
                InetAddress serverAddr = InetAddress.getByName(address);
                
                // Every receive below waits at most 5 s; a timeout leaves the loop through the
                // SocketTimeoutException handler, which calls receiveError.
                datagramSocket.setSoTimeout(5000);
                
    			dataBuffer = new byte[10];
    			// Sliding window over the last five bytes seen. It lives outside the loop along
    			// with packetLen and _adcBufferPos, so a frame can span several datagrams.
    			byte[] headerWindow = new byte[5];
    			packetLen	= 0;
    			_adcBufferPos = 0;
    			
    			byte[] inBuffer = new byte[4096];
                              

                int cs = 0;
                boolean sent = false;
                long started = System.currentTimeMillis();

                while (bKeepRunning){
                	// Holding sendLock keeps sendMessage from replacing the command mid-send, and
                	// clearing it under the same lock keeps it from being sent twice.
                	synchronized (sendLock) {
                	    if (sendMessage.length()>0){
                	    	
                	    	DatagramPacket dp=new DatagramPacket(sendMessage.getBytes(), sendMessage.length(),serverAddr, parent.getPort());
							datagramSocket.send(dp);
							sent = true;
							Log.d(TAG, "WiFi send command: " + sendMessage);
							// Only these two prefixes switch between single-reply mode and stream
							// mode; any other command leaves the mode as it was.
							if (sendMessage.startsWith("stop_measure")){
	                	    	isMeasuring=false;
	                	    }else if (sendMessage.startsWith("start_measure")){
	                	    	isMeasuring=true;                	    	
	                	    }
                	    	UDPServer.this.sendMessage="";                	    	
                	    } //if 
                	}
    				if (!isMeasuring){ // ждём результат или сообщение
    					// A receiver started just before its command is set waits up to 5 s for that
    					// command, not for a reply to nothing.
    					if (!sent && System.currentTimeMillis() - started < 5000) {
    						Thread.sleep(5);
    						continue;
    					}
    					packet = new DatagramPacket(inBuffer, inBuffer.length);
    					datagramSocket.receive(packet);
    					int lenPacket = packet.getLength();
    					
    					// The log shows the payload minus its last byte; listeners get the full
    					// payload in message.
    					Log.d(TAG, "WiFi rec command: " + Integer.toString(lenPacket)+" '"+new String(inBuffer, 0, lenPacket-1)+"'");
						message = new String(inBuffer, 0, lenPacket);
                        for (UDPServerListener l:listeners)
                            if (l!=null) l.receive(parent, message,packet.getSocketAddress().toString());
                        // one reply per request; sendMessage restarts the receiver
                        bKeepRunning=false; 
    				}else{//measuring: wait data  
						DatagramPacket packet = new DatagramPacket(inBuffer,4096);
                        datagramSocket.receive(packet);
                        int lp=packet.getLength();
                                                
                    	// Frame layout: "data", one further byte, then 20 body bytes. The header
                    	// test fires when the window's first four bytes spell "data", so that
                    	// fifth byte is consumed by the window and never stored. Any later "data"
                    	// sequence, even inside a body, restarts the frame.
                    	for (int pos=0;pos<lp;pos++){//buffer fill
	                		System.arraycopy(headerWindow, 1, headerWindow, 0, 4);
	                		headerWindow[4]=inBuffer[pos];
	                		String label = new String(headerWindow,0,5);
		                	if (label.startsWith("data")){// if header 'data'
		                		
	                			packetLen=20;  //20 bytes in data packet
	                			_adcBufferPos=0;
	                			dataBuffer = new byte[packetLen];
	                			
	    	                	cs=0;
		                	}else{// if no header 'data'
		                		if (packetLen>0){//wait body data packet
		                			
	                				dataBuffer[_adcBufferPos++]=inBuffer[pos]; //read one byte //get body data
	                				// Checksum rule: bytes 0 to 17 are summed as nine
	                				// little-endian 16-bit words, and bytes 18 and 19 carry the
	                				// expected sum. For example, bytes 01 and 02 add 0x0201 = 513,
	                				// and the total is masked to 16 bits below.
	                				if (packetLen-_adcBufferPos>1) {
			                			if ((_adcBufferPos % 2)==0){
			                				cs+=ByteToShort(dataBuffer[_adcBufferPos-2])+ByteToShort(dataBuffer[_adcBufferPos-1])*256;
			                			}
	                				}
	                				if (_adcBufferPos >= packetLen ){//end process data measure
		                				cs=cs&0xffff;
		                				// Received checksum, little-endian: low byte at index 18,
		                				// high byte at 19.
		                				int cs_recvd=ByteToShort(dataBuffer[packetLen - 2]) + ByteToShort(dataBuffer[packetLen - 1])*256;
		            					Log.d(TAG,	"WiFi receive meas. data: "+ packetLen + ",  calc cs: "+ cs +",  rec cs: "+cs_recvd);
		                				if (cs != cs_recvd){
		                								Log.e(TAG, "WRONG CS!!!"); //wrong CS
		                				}else{	
		                	                for (UDPServerListener l:listeners)
		                	                    if (l!=null) l.receivePacket(parent, dataBuffer, packet.getSocketAddress().toString(), 0);	                				
		                				}
		                				// With packetLen at 0, bytes are ignored until the next
		                				// "data" header.
		                				packetLen=0;
		                			}	
		                		}//wait body data packet
		                	}//if no header 'data'
		                		
                    	} //buffer full
    				} //else measuring: wait data
                }	 // while bKeepRunning
            }catch (SocketTimeoutException e) {
                bKeepRunning = false;
                for (UDPServerListener l:listeners)
                	if (l!=null) l.receiveError(parent, e.getLocalizedMessage());
            } catch (Throwable e) {
            	Log.e(TAG, "" + e.getMessage());
                bKeepRunning = false;
                for (UDPServerListener l:listeners)
                	if (l!=null) l.receiveError(parent, e.getLocalizedMessage());
            }finally {
            	if (datagramSocket!=null) datagramSocket.close();
            }
        }

    	/**
    	 * Turns a signed byte into its unsigned value 0 to 255, for example (byte)0xFF, which is
    	 * -1, becomes 255.
    	 */
    	public Short ByteToShort(byte value){
    		Short num = (short)value;
    		if (num<0) num = (short)(num + 256);  // unsigned byte value
    		
    		return num;
    	}
        
        /**
         * Only clears the flag; the thread exits when its current receive returns or times out.
         */
        public void kill(){ bKeepRunning = false;}
        
        public boolean isRunning(){ return bKeepRunning; }
        
        public String getLastMessage(){ return lastMessage; }
    }
    /**
     * Starting the server inside the lock ensures the new thread can only see the command after it
     * is set. The thread waits up to 5 s for it before receiving anything.
     */
    public void sendMessage(String _sendMessage){
    	synchronized (sendLock){
    		this.sendMessage=_sendMessage;
    		if (!isRunning()){
    			startServer();
    		}
    	}    	
    }
}
