/*
 * Device discovery runs on one Timer thread. Each round calls search, which broadcasts a query,
 * checks and parses every reply with parseReply, merges repeats by uid and then publishes the
 * list. After that the listener is called with the new list. updateDevice reads the last published
 * list to copy a device's ip and port into a StreamClient.
 */
package alranix.ufo.sdk.device;

import android.util.Log;

import alranix.ufo.sdk.StreamClient;
import alranix.ufo.sdk.util.PacketCodec;

import java.io.IOException;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Finds devices by UDP broadcast. Each round sends a query, collects replies into a new list
 * until 3 s pass without one, then puts it in place of the last one and hands it to the listener.
 */
public final class DeviceSearcher {
	/**
	 * Equality is by uid alone, which search's indexOf relies on to merge repeat replies from one
	 * device; a null uid matches nothing.
	 */
	public static final class DeviceInfo implements Serializable {
		public String uid;
		public String ip;
		public int port;
		public String name;
		public String user;
		public String password;
		
		@Override
		public boolean equals(Object o) {
			DeviceInfo other = (DeviceInfo) o;
			return this.uid != null && other != null && this.uid.equals(other.uid);
		}
		
		@Override
		public String toString() {
			return ""+uid;
		}
	}
	
	public static interface SearchListener {
		void onDevicesFound(List<DeviceInfo> devices);
	}
	
	private static DeviceSearcher instance;
	
	private SearchListener listener;
	
	private Timer timer;
	
	/**
	 * Static and shared. The listener receives this list; the next round fills a new one, so
	 * updateDevice never finds it emptied in the middle of a round.
	 */
	private static volatile List<DeviceInfo> devices;
	
	private DeviceSearcher() {}
	
	/**
	 * The shared list is created along with the single instance, so updateDevice has a list to
	 * walk before the first round ends.
	 */
	public static synchronized DeviceSearcher getInstance() {
		if(instance == null) {
			instance = new DeviceSearcher();
			devices = new ArrayList<DeviceInfo>();
		}
		return instance;
	}

	private void sendBroadcast(DatagramSocket socket,int timeout) throws IOException {
		byte[] sendData = PacketCodec.buildCommand((short) 0x0F16);
		DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(System.getProperty("ufo.search.address", "255.255.255.255")), 8899);
		socket.setSoTimeout(timeout);
		socket.send(sendPacket);
		socket.send(sendPacket);
	}
	
	/**
	 * Returns null on failure, and search then skips both sending and receiving and publishes an
	 * empty list.
	 */
	private DatagramSocket openSocket() {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
		} catch (SocketException e) {
			e.printStackTrace();
			socket = null;
		}
		return socket;
	}
	
	/**
	 * Replies longer than 200 bytes are cut to this buffer, so getLength never exceeds 200.
	 */
	private DatagramPacket createPacket() {
		byte[] buffer = new byte[200];
		return new DatagramPacket(buffer, buffer.length);
	}
	
	private void search() {
		Log.e("SDK_LOG_TAG: ", " search start");
		// This local list hides the static field; it is filled privately and published only at the
		// end.
		List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
		DatagramSocket socket = openSocket();
		DatagramPacket recPacket = createPacket();
		
		if(socket != null) {
			try {
				sendBroadcast(socket, 1000);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The only exit is an IOException, normally the 3 s receive timeout, so a round lasts
		// until 3 s pass with no datagram at all, even datagrams that fail the checks below.
		while(socket != null) {
			try {
				socket.setSoTimeout(3000);
				socket.receive(recPacket);
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
			
			int recvSize = recPacket.getLength();
			// With all four strings empty, parseReply reads through byte 39 (the port sits at 38
			// and 39), so shorter replies are skipped here.
			if(recvSize < 41) {
				continue;
			}
			byte[] recvBuffer = recPacket.getData();
			// Only datagrams with bytes 0 and 1 equal to 7E 8F, byte 2 equal to 0x16 and byte 4
			// equal to 0x01 are parsed; anything else just waits for the next one.
			if((((recvBuffer[0] & 0xFF) == 0x7E) && ((recvBuffer[1] & 0xFF) == 0x8F))) {
				int cmdLen = recvBuffer[2];
				int head = cmdLen & 0xff;
				if(head == 0x16){
					if(recvBuffer[4] == 0x01){
						DeviceInfo info;
						try {
							info = parseReply(recvBuffer, recvSize);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							continue;
						}
						// A repeat uid in the same round refreshes ip and port on the first entry
						// instead of adding a second one.
						int found = devices.indexOf(info);
						if(found < 0) {
							devices.add(info);
						} else {
							DeviceInfo origin = devices.get(found);
							origin.ip = info.ip;
							origin.port = info.port;
						}
						continue;
					}
				}
			}
		}
		
		if(socket != null) {
			socket.close();
		}
		// One volatile write swaps the reference, so readers see either the old complete list or
		// the new one.
		DeviceSearcher.devices = devices;
		Log.e("SDK_LOG_TAG: ", " search end");
	}

	public void setListener(SearchListener listener) {
		this.listener = listener;
	}
 
	/**
	 * Written as offset > limit - len, not offset + len > limit, so a large len cannot overflow;
	 * negative lengths from signed length bytes are rejected too.
	 */
	private static void requireBytes(int offset, int len, int limit) {
		if(offset < 0 || len < 0 || offset > limit - len) {
			throw new IllegalArgumentException("Malformed device reply");
		}
	}
 
	/**
	 * From byte 5 it reads four length-prefixed strings (uid, name, user, password), a 4-byte ip,
	 * skips 4 + 1 + 20 bytes, then reads a 2-byte port. With uidLen 10 the uid is bytes 6–15 and
	 * the name length sits at 16. Any field that would run past min(size, data.length) throws
	 * IllegalArgumentException.
	 */
	public static DeviceInfo parseReply(byte[] data,int size) {
		int limit = Math.min(size, data.length);
		DeviceInfo device = new DeviceInfo();
		int offset = 5;
		requireBytes(offset, 1, limit);
		int uidLen = data[offset];
		requireBytes(offset + 1, uidLen, limit);
		String uid = new String(data,offset+1,uidLen);
		device.uid = uid;
		offset += uidLen;
		offset += 1;
		
		requireBytes(offset, 1, limit);
		int nameLen = data[offset];
		requireBytes(offset + 1, nameLen, limit);
		String name = new String(data,offset+1,nameLen);
		device.name = name;
		offset += nameLen + 1;
		
		requireBytes(offset, 1, limit);
		int usernameLen = data[offset];
		requireBytes(offset + 1, usernameLen, limit);
		offset += usernameLen + 1;
		
		requireBytes(offset, 1, limit);
		int passwordLen = data[offset];
		requireBytes(offset + 1, passwordLen, limit);
		offset += passwordLen + 1;
		
		requireBytes(offset, 4, limit);
		device.ip = PacketCodec.bytesToIp(data, offset);
		offset += 4 + 4;
		
		offset += 1;
		offset += 4 + 4 + 4 + 4 + 4;
		
		requireBytes(offset, 2, limit);
		int port = PacketCodec.readUnsignedShort(data, offset);
		offset += 2;
		
		device.port = port;
		// Replies over 86 bytes carry one more length-prefixed string, which replaces the uid read
		// earlier when it is not empty.
		if(size > 86) {
			requireBytes(offset, 1, limit);
			int suidLen = data[offset++];
			if(suidLen > 0) {
				requireBytes(offset, suidLen, limit);
				String suid = new String(data,offset,suidLen);
				device.uid = suid;
			}
		}
		
		// User and password are fixed here; the reply's own user and password bytes were only
		// skipped over.
		device.user = "MD99s";
		device.password = "<password>";
		return device;
	}
	
	/**
	 * Matches the client's uid and copies ip and port into the client.
	 */
	public boolean updateDevice(StreamClient client) {
		// Walks the last published list and returns false when no round has found this uid yet.
		for(DeviceInfo info : devices) {
			if(info.uid.equals(client.getUid())) {
				client.setIp(info.ip);
				client.setPort(info.port);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Timer.cancel lets a round already running finish, including its listener call; a later start
	 * creates a new timer.
	 */
	public void stopTimer() {
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * A second start while the timer exists only swaps the listener. Rounds run one after another
	 * on the Timer's single thread, and each search blocks at least 3 s, so a new round begins as
	 * soon as the last one ends and the listener is called on that thread.
	 */
	public void start(SearchListener listener) {
		this.listener = listener;
		if(timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					DeviceSearcher.this.search();
					if(DeviceSearcher.this.listener != null) {
						DeviceSearcher.this.listener.onDevicesFound(devices);
					}
				}
			}, 0,2500);
		}
	}	
}
