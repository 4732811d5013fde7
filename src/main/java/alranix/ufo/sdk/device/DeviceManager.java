/*
 * Keeps the process-wide list of stream clients, loads it from CameraDao in initialize, and keeps
 * the store in step through addDevice, removeDevice and updateDevice. The list is a synchronized
 * wrapper, so single calls lock themselves, while every loop over it here holds the list's
 * monitor. initialize also starts the PPPP library and release shuts it down, so initialize has to
 * come first.
 */
package alranix.ufo.sdk.device;

import android.content.Context;

import alranix.ufo.sdk.StreamClient;
import alranix.ufo.sdk.camera.CameraDao;
import alranix.ufo.sdk.util.FileUtil;

import com.p2p.pppp_api.PPPP_APIs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DeviceManager {
	/**
	 * The JVM builds INSTANCE only when getInstance first touches this holder, and class
	 * initialization makes that happen once across threads.
	 */
	private static class DeviceManagerHolder {
		public static DeviceManager INSTANCE = new DeviceManager();
	}
	
	List<StreamClient> devices = Collections.synchronizedList(new ArrayList<StreamClient>());
	
	private DeviceManager() {}
	
	public static DeviceManager getInstance() {
		return DeviceManagerHolder.INSTANCE;
	}
	
	/**
	 * Out-of-range indexes give null instead of throwing: with two clients, getDevice(2) returns
	 * null.
	 */
	public StreamClient getDevice(int idx) {
		if(idx < 0 || idx >= devices.size()) {
			return null;
		}
		return devices.get(idx);
	}
	
	public String buildPath(String name, String subPath) {
		return FileUtil.getDirectory(name) + File.separator + subPath;
	}
	
	public void initialize(Context context) {
		CameraDao dao = CameraDao.getInstance(context);
		List<StreamClient> items = dao.getAll();
		devices.addAll(items); 
		// Paired with PPPP_DeInitialize in release, which also empties the list.
		PPPP_APIs.PPPP_Initialize("EBGDEIBIKEJOGCJNEBGBFDEOHJNDHANKGEFCBNCJAPJILDLIDEABCLOKGMLNJBKDALMNLKDOONMGAFCJJKNHJN".getBytes());
	}
	
	/**
	 * The client joins the in-memory list before the store write, and the result reports only
	 * whether CameraDao saved it.
	 */
	public boolean addDevice(StreamClient device,Context context) {
		devices.add(device);
		CameraDao dao = CameraDao.getInstance(context);
		return dao.save(device);
	}
	
	public boolean hasDevice(String uid) {
		synchronized (devices) {
			for(StreamClient client : devices) {
				if(client.getUid().equals(uid)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public void release() {
		PPPP_APIs.PPPP_DeInitialize();
		devices.clear();
	}

	/**
	 * The session is stopped first, then the client leaves the list and its stored record is
	 * deleted by uid.
	 */
	public boolean removeDevice(StreamClient device,Context context) {
		device.stopSession();
		devices.remove(device);
		CameraDao dao = CameraDao.getInstance(context);
		return dao.delete(device.getUid());
	}
	
	public void stopAll() {
		synchronized (devices) {
			for(StreamClient client : devices) {
				client.stopSession();
			}
		}
	}
	
	public boolean updateDevice(StreamClient device,Context context) {
		CameraDao dao = CameraDao.getInstance(context);
		return dao.update(device);
	}

	/**
	 * Returns the live synchronized list itself, so a caller that loops over it must hold its
	 * monitor, as hasDevice does.
	 */
	public List<StreamClient> getDevices() {
		return devices;
	}

	/**
	 * Connects each client in turn while holding the list's lock, so adds, removes and other loops
	 * wait until every connect call returns.
	 */
	static class ConnectAllThread extends Thread {
		Context context;
		DeviceManager manager;

		@Override
		public void run() {
			synchronized (manager.devices) {
				for (StreamClient client : manager.devices) {
					client.connect(context);
				}
			}
		}
	}
}
