package com.beldalia.bpmtapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;

import com.beldalia.phonegap.CordovaHost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import simulated.SimulatedMonitor;

/** BPManager's own rules and error paths, as a caller of the library meets them. */
@RunWith(RobolectricTestRunner.class)
public class BPManagerTest {
	private final List<String> events = new ArrayList<>();
	private Activity activity;
	private BPManager manager;
	private SimulatedMonitor device;

	/** Records each event as "name argument". */
	private class Recorder extends BPManagerCallbacks.Null {
		@Override public void didDiscoverMonitor(BPMonitor monitor, String name) { events.add("discover " + name + " " + monitor.getServiceUUID()); }
		@Override public void didFailToConnectMonitor(BPMonitor monitor, int error) { events.add("fail " + error); }
		@Override public void didConnectMonitor(BPMonitor monitor) { events.add("connect"); }
		@Override public void didSetUserName(BPMonitor monitor, int error) { events.add("userName " + error); }
	}

	@Before
	public void setUp() throws Exception {
		CordovaHost.resetBPManager();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = BPManager.sharedManager();
		manager.setBPManagerCallbacks(new Recorder());
		device = new SimulatedMonitor("00:11:22:33:44:77", "BPM-2", 0x8b09, 0x5a5a1234);
	}

	private BPMonitor pairedMonitor() {
		device.broadcastID = 77;
		BPMonitor monitor = new BPMonitor();
		monitor.bpmPeripheral = device.device;
		monitor.broadcastID = 77;
		monitor.password = device.password;
		monitor.setServiceUUID(SimulatedMonitor.uuid(device.service));
		return monitor;
	}

	private BPMonitor newMonitor() {
		BPMonitor monitor = new BPMonitor();
		monitor.bpmPeripheral = device.device;
		monitor.setServiceUUID(SimulatedMonitor.uuid(device.service));
		return monitor;
	}

	@Test
	public void checksGiveTheirCodes() {
		final int notInitialized = BPManager.BP_MANAGER_ERROR_NOT_INITIALIZED;
		assertEquals(notInitialized, manager.checkBluetoothLEHardwareAvailable());
		assertEquals(notInitialized, manager.isBluetoothEnabled());
		assertEquals(notInitialized, manager.startScanning());
		assertEquals(notInitialized, manager.stopScanning());
		assertEquals(notInitialized, manager.connectToBloodPressureMonitor(newMonitor()));
		assertEquals(0, manager.initialize(activity));

		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		assertEquals(0, manager.checkBluetoothLEHardwareAvailable());
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertEquals(BPManager.BP_MANAGER_ERROR_NO_BLUETOOTH_LE_HARDWARE, manager.checkBluetoothLEHardwareAvailable());
		assertEquals(0, manager.isBluetoothEnabled());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertEquals(BPManager.BP_MANAGER_ERROR_BLUETOOTH_HARDWARE_NOT_ENABLED, manager.isBluetoothEnabled());
	}

	@Test
	public void cancelLeavesTheManagerIdleAndSilent() {
		manager.initialize(activity);
		assertEquals(0, manager.connectToBloodPressureMonitor(pairedMonitor()));
		manager.cancelConnectToBloodPressureMonitor();
		CordovaHost.idle();
		assertEquals(List.of(), events);
		assertEquals(0, manager.connectToBloodPressureMonitor(pairedMonitor()));
		CordovaHost.idle();
		assertEquals(List.of("connect"), events);
	}

	@Test
	public void connectRefusesWhatItCannotStart() {
		manager.initialize(activity);
		assertEquals(BPManager.BP_MANAGER_ERROR_INVALID_PARAMETER, manager.connectToBloodPressureMonitor(null));
		assertEquals(BPManager.BP_MANAGER_ERROR_INVALID_PARAMETER, manager.connectToBloodPressureMonitor(new BPMonitor()));
		BPMonitor connected = newMonitor();
		connected.isConnected = true;
		assertEquals(BPManager.BP_MANAGER_ERROR_ALREADY_CONNECTED, manager.connectToBloodPressureMonitor(connected));
		assertEquals(0, manager.connectToBloodPressureMonitor(newMonitor()));
		assertEquals(BPManager.BP_MANAGER_ERROR_ALREADY_CONNECTING, manager.connectToBloodPressureMonitor(newMonitor()));
	}

	@Test
	public void userNameAndTimeCommands() {
		manager.initialize(activity);
		assertEquals(BPManager.BP_MANAGER_ERROR_INVALID_PARAMETER, manager.setUserName("Bob", (byte) -1));
		assertEquals(BPManager.BP_MANAGER_ERROR_INVALID_PARAMETER, manager.setUserName("Bob", (byte) 9));
		assertEquals(BPManager.BP_MANAGER_ERROR_INVALID_PARAMETER, manager.setUserName(null, (byte) 1));
		assertEquals(BPManager.BP_MANAGER_ERROR_NOT_CONNECTED, manager.setUserName("Bob", (byte) 8));
		assertEquals(BPManager.BP_MANAGER_ERROR_NOT_CONNECTED, manager.setTime(1));
		manager.connectToBloodPressureMonitor(pairedMonitor());
		CordovaHost.idle();
		BluetoothGatt gatt = shadowOf(device.device).getBluetoothGatts().get(0);

		assertEquals(0, manager.setUserName("Bob", (byte) 8));
		assertArrayEquals(("\u0003\u0008Bob" + " ".repeat(13)).getBytes(), shadowOf(gatt).getLatestWrittenBytes());
		CordovaHost.idle();
		assertEquals(0, manager.setUserName("Maximilian Alexander", (byte) 2));
		assertArrayEquals("\u0003\u0002Maximilian Alexa".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
		CordovaHost.idle();
		assertEquals(List.of("connect", "userName 0", "userName 0"), events);
		assertEquals(0, manager.setTime(0x12345678));
		assertArrayEquals(new byte[] { 2, 0x78, 0x56, 0x34, 0x12 }, shadowOf(gatt).getLatestWrittenBytes());
	}

	@Test
	public void scanRecordsNameTheMonitor() {
		manager.initialize(activity);
		manager.startScanning();
		device.advertise();
		byte[] list128 = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 0x07)
				.putLong(SimulatedMonitor.uuid(0x7889).getLeastSignificantBits())
				.putLong(SimulatedMonitor.uuid(0x7889).getMostSignificantBits()).array();
		device.advertise(list128);
		device.advertise(new byte[] { 0, 3, 0x03, 0x09, (byte) 0x8b });
		assertEquals(List.of("discover BPM-2 " + SimulatedMonitor.uuid(0x8b09), "discover null " + SimulatedMonitor.uuid(0x7889)),
				events);
	}

	@Test
	public void connectionFailuresReachTheListenerWithTheirCodes() {
		manager.initialize(activity);
		device.missing.add(0x8a81);
		manager.connectToBloodPressureMonitor(newMonitor());
		CordovaHost.idle();
		device.missing.clear();
		device.passwordEvent = new byte[] { (byte) 0xA0, 1, 2, 3 };
		manager.connectToBloodPressureMonitor(newMonitor());
		CordovaHost.idle();
		manager.connectToBloodPressureMonitor(newMonitor());
		shadowOf(shadowOf(device.device).getBluetoothGatts().get(2)).notifyDisconnection(device.device.getAddress());
		CordovaHost.idle();
		assertEquals(List.of("fail " + BPManager.BP_MANAGER_ERROR_MISSING_CHARACTERISTIC,
				"fail " + BPManager.BP_MANAGER_ERROR_INVALID_UPLOAD_CHACTERISTIC_PASSWORD,
				"fail " + BPManager.BP_MANAGER_ERROR_UNKNOWN), events);
	}
}
