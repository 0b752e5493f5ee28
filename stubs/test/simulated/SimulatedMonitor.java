/*
 * Stand-in for the device: a simulated Bluetooth LE blood pressure monitor over Robolectric's
 * Bluetooth shadows. It advertises, offers the Device Information service and its own service,
 * and works the pairing, challenge and download exchange that BPManager speaks. Every GATT
 * callback is posted to the main looper, as a device's arrive asynchronously.
 */
package simulated;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class SimulatedMonitor {
	public final BluetoothDevice device;
	public final String name;
	public final int service;
	public int password;
	/** 0 until a pairing gives it one. */
	public int broadcastID;
	public final String[] userNames = new String[9];
	/** Monitor-local seconds since 2010-01-01, as the last UTC command set them. */
	public int clock;
	public final List<byte[]> readings = new ArrayList<>();
	/** Characteristics that the connection leaves out, by 16-bit UUID. */
	public final List<Integer> missing = new ArrayList<>();
	/** When set, sent instead of the password event. */
	public byte[] passwordEvent;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final Random random = new Random();
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic measurement;
	private BluetoothGattCharacteristic upload;
	private boolean pairedSession;
	private int challenge;

	public SimulatedMonitor(String address, String name, int service, int password) {
		this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		this.name = name;
		this.service = service;
		this.password = password;
		Arrays.fill(userNames, "");
		shadowOf(device).setGattConnectionInterceptor(this::connect);
	}

	public static UUID uuid(int shortUuid) {
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
	}

	private static byte[] le32(int command, int value) {
		return ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) command).putInt(value).array();
	}

	private static int le32(byte[] data) {
		return ByteBuffer.wrap(data, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/** The advertisement: its service in a 16-bit UUID list, then its complete local name. */
	public byte[] scanRecord() {
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN).put((byte) 3).put((byte) 0x03)
				.putShort((short) service).put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes).array();
	}

	public void advertise() {
		advertise(scanRecord());
	}

	/** Hands an advertisement to each LE scan callback that the adapter holds. */
	public void advertise(byte[] scanRecord) {
		for (BluetoothAdapter.LeScanCallback callback
				: new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			callback.onLeScan(device, -60, scanRecord);
		}
	}

	/** Stores a reading: time in monitor-local seconds since 2010-01-01. */
	public void addReading(int systolic, int diastolic, int meanArterial, int pulse, int time, int userNumber) {
		readings.add(ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).putShort((short) systolic)
				.putShort((short) diastolic).putShort((short) meanArterial).putInt(time).putShort((short) pulse)
				.put((byte) userNumber).array());
	}

	private BluetoothGattCharacteristic characteristic(BluetoothGattService owner, int shortUuid, int properties) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(shortUuid), properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if (!missing.contains(shortUuid)) {
			owner.addCharacteristic(characteristic);
		}
		if (properties == BluetoothGattCharacteristic.PROPERTY_INDICATE) {
			characteristic.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
			shadowOf(gatt).allowCharacteristicNotification(characteristic);
		}
		return characteristic;
	}

	private void connect(BluetoothGatt newGatt) {
		gatt = newGatt;
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		app = shadow.getGattCallback();
		BluetoothGattService information = new BluetoothGattService(uuid(0x180a), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		String[] values = { "Simulated", "SN-0001", "HW-1", "SW-1", "FW-1" };
		int[] uuids = { 0x2a29, 0x2a25, 0x2a27, 0x2a28, 0x2a26 };
		for (int i = 0; i < uuids.length; i++) {
			characteristic(information, uuids[i], BluetoothGattCharacteristic.PROPERTY_READ).setValue(values[i]);
		}
		BluetoothGattService own = new BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		measurement = characteristic(own, 0x8a91, BluetoothGattCharacteristic.PROPERTY_INDICATE);
		characteristic(own, 0x8a81, BluetoothGattCharacteristic.PROPERTY_WRITE);
		upload = characteristic(own, 0x8a82, BluetoothGattCharacteristic.PROPERTY_INDICATE);
		shadow.addDiscoverableService(information);
		shadow.addDiscoverableService(own);
		shadow.setGattCallback(new Link());
		shadow.notifyConnection(device.getAddress());
	}

	private void indicate(BluetoothGattCharacteristic characteristic, byte[] value) {
		main.post(() -> {
			characteristic.setValue(value);
			app.onCharacteristicChanged(gatt, characteristic);
		});
	}

	private void disconnect() {
		shadowOf(gatt).notifyDisconnection(device.getAddress());
	}

	private void sendChallenge() {
		challenge = random.nextInt();
		indicate(upload, le32(0xA1, challenge));
	}

	private void sendUserName(int slot) {
		byte[] event = new byte[18];
		Arrays.fill(event, (byte) ' ');
		event[0] = (byte) 0x83;
		event[1] = (byte) slot;
		byte[] nameBytes = userNames[slot].getBytes(StandardCharsets.UTF_8);
		System.arraycopy(nameBytes, 0, event, 2, Math.min(16, nameBytes.length));
		indicate(upload, event);
	}

	/** The monitor's side of a command written to its download characteristic. */
	private void command(byte[] data, Runnable acknowledge) {
		switch (data[0]) {
		case 0x21:
			broadcastID = le32(data);
			acknowledge.run();
			sendChallenge();
			break;
		case 0x20:
			if (le32(data) != (challenge ^ password)) {
				disconnect();
				break;
			}
			acknowledge.run();
			if (!pairedSession) {
				sendUserName(1);
				sendUserName(2);
			}
			break;
		case 0x03:
			userNames[data[1]] = new String(data, 2, 16, StandardCharsets.UTF_8).trim();
			acknowledge.run();
			break;
		case 0x02:
			clock = le32(data);
			acknowledge.run();
			break;
		case 0x22:
			acknowledge.run();
			if (pairedSession) {
				for (byte[] reading : readings) {
					indicate(measurement, reading);
				}
			}
			disconnect();
			break;
		default:
			acknowledge.run();
		}
	}

	/** Sits between the shadow GATT and the app's callback: posts each callback, and answers. */
	private class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			main.post(() -> app.onConnectionStateChange(g, status, newState));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			main.post(() -> app.onServicesDiscovered(g, status));
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			main.post(() -> app.onCharacteristicRead(g, characteristic, status));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			command(characteristic.getValue().clone(), () -> main.post(() -> app.onCharacteristicWrite(g, characteristic, status)));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			main.post(() -> app.onDescriptorWrite(g, descriptor, status));
			if (descriptor.getCharacteristic() == upload
					&& Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
				pairedSession = broadcastID != 0;
				if (pairedSession) {
					sendChallenge();
				} else {
					indicate(upload, passwordEvent != null ? passwordEvent : le32(0xA0, password));
				}
			}
		}
	}
}
