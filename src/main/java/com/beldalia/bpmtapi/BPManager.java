/*
 * Drives a Bluetooth Low Energy link to one blood pressure monitor at a time: scanning
 * advertisements, connecting, pairing and passing measurements on, with asynchronous outcomes
 * reported through the static BPManagerCallbacks listener. Clients get the shared instance, call
 * initialize with an Activity, scan to receive BPMonitor objects, then pass one to
 * connectToBloodPressureMonitor. The Android GATT callbacks advance managerState one step per
 * event: service discovery, an optional chain of device information reads, enabling indications,
 * then a password and random-number exchange over the upload and download characteristics.
 * Outgoing writes all pass through writeQueue and writeCredits, so only one write is outstanding
 * at a time.
 */
package com.beldalia.bpmtapi;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;

/**
 * Manages communication with blood pressure monitors
 */
@SuppressWarnings("unused")
public class BPManager {
    /**
     * The connection state machine. A first-time connection runs msWaitingConnect,
     * msWaitingServiceDiscovery, the five msWaitingDeviceInformation states in the order listed,
     * msConnectingForPairing and then msConnected. A monitor with a nonzero broadcastID skips the
     * reads and pairing, going from service discovery through msConnecting to msConnected. The
     * failure paths in the GATT callbacks and a disconnect return it to msIdle, the only state in
     * which connectToBloodPressureMonitor accepts a new monitor.
     */
    private enum ManagerState {
        msIdle,
        msWaitingConnect,
        msWaitingServiceDiscovery,
        msWaitingDeviceInformationManufactureCharacteristic,
        msWaitingDeviceInformationSerialNumberCharacteristic,
        msWaitingDeviceInformationHardwareVersionCharacteristic,
        msWaitingDeviceInformationSoftwareVersionCharacteristic,
        msWaitingDeviceInformationFirmwareVersionCharacteristic,
        msConnectingForPairing,
        msConnecting,
        msConnected
    }

    /**
     * Public methods return 0 for success and one of these negative codes otherwise.
     * didFailToConnectMonitor and didDisconnectMonitor may instead carry a raw GATT status from
     * the platform, so not every error a listener sees is one of these values.
     */
    public static final int BP_MANAGER_ERROR_INVALID_PARAMETER = -1001;
    public static final int BP_MANAGER_ERROR_NOT_INITIALIZED = -1002;
    public static final int BP_MANAGER_ERROR_NO_BLUETOOTH_LE_HARDWARE = -1003;
    public static final int BP_MANAGER_ERROR_BLUETOOTH_HARDWARE_NOT_ENABLED = -1004;
    public static final int BP_MANAGER_ERROR_ALREADY_CONNECTING = -1005;
    public static final int BP_MANAGER_ERROR_ALREADY_CONNECTED = -1006;
    public static final int BP_MANAGER_ERROR_NOT_CONNECTED = -1007;
    public static final int BP_MANAGER_ERROR_MISSING_SERVICE = -1008;
    public static final int BP_MANAGER_ERROR_MISSING_CHARACTERISTIC = -1009;
    public static final int BP_MANAGER_ERROR_INVALID_DOWNLOAD_BROADCAST_ID_RESPONSE = -1010;
    public static final int BP_MANAGER_ERROR_INVALID_DOWNLOAD_RESULT_RESPONSE = -1011;
    public static final int BP_MANAGER_ERROR_INVALID_UPLOAD_CHACTERISTIC_PASSWORD = -1012;
    public static final int BP_MANAGER_ERROR_INVALID_UPLOAD_CHACTERISTIC_RANDOM_NUMBER = -1013;
    public static final int BP_MANAGER_ERROR_INVALID_UPLOAD_CHACTERISTIC_USER_NAME = -1014;
    public static final int BP_MANAGER_ERROR_UNKNOWN = -1015;

    /**
     * Maximum number of name bytes setUserName sends. Longer names are cut to this many bytes and
     * shorter ones padded with spaces, so the user name command always carries 1 + 16 = 17 data
     * bytes.
     */
    public static final int BP_MANAGER_MAXIMUM_USER_NAME_LENGTH = 16;

    /**
     * For clients reading the flags byte passed to didReceiveMeasurement: flags & 1 is 0 when the
     * pressures are in mmHg and 1 when they are in kPa. This class passes the flags through
     * without testing them.
     */
    public static final int BP_MANAGER_RECEIVE_MEASUREMENT_FLAGS_CURRENT_UNIT_BIT_MASK = 1;
    public static final int BP_MANAGER_RECEIVE_MEASUREMENT_FLAGS_CURRENT_UNIT_MMHG_VALUE = 0;
    public static final int BP_MANAGER_RECEIVE_MEASUREMENT_FLAGS_CURRENT_UNIT_KPA_VALUE = 1;

    /**
     * Starting number of writes that may be in flight. connectToBloodPressureMonitor resets
     * writeCredits to this, and with a value of one each queued write waits for the completion
     * callback of the one before it.
     */
    private static final int BP_MANAGER_INITIAL_WRITE_CREDIT_VALUE = 1;

    /**
     * Upper bound on a whole download write, type byte included, so command data may be at most 19
     * bytes; longer commands fail the length checks and are not queued. The type bytes below are
     * the first byte of each write, and onCharacteristicWrite reads that byte back to tell which
     * command finished.
     */
    private static final int BP_MANAGER_DOWNLOAD_CHARACTERISTIC_COMMAND_LENGTH = 20;
    private static final byte BP_MANAGER_DOWNLOAD_CHARACTERISTIC_UTC_COMMAND = 2;
    private static final byte BP_MANAGER_DOWNLOAD_CHARACTERISTIC_USER_NAME_COMMAND = 3;
    private static final byte BP_MANAGER_DOWNLOAD_CHARACTERISTIC_RESULT_COMMAND = 32;
    private static final byte BP_MANAGER_DOWNLOAD_CHARACTERISTIC_BROADCAST_ID_COMMAND = 33;
    private static final byte BP_MANAGER_DOWNLOAD_CHARACTERISTIC_ENABLE_DISCONNECT_COMMAND = 34;

    private static final int BP_MANAGER_UPLOAD_CHARACTERISTIC_EVENT_LENGTH = 20;
    /**
     * First byte of an indication on the upload characteristic. These codes are written as
     * negative numbers because they are compared directly against a signed Java byte. The password
     * and random-number events must carry at least 1 + 4 bytes to be accepted.
     */
    private static final byte BP_MANAGER_UPLOAD_CHARACTERISTIC_PASSWORD_EVENT = -96;
    private static final int BP_MANAGER_UPLOAD_CHARACTERISTIC_PASSWORD_EVENT_LENGTH = 4;
    private static final byte BP_MANAGER_UPLOAD_CHARACTERISTIC_RANDOM_NUMBER_EVENT = -95;
    private static final int BP_MANAGER_UPLOAD_CHARACTERISTIC_RANDOM_NUMBER_EVENT_LENGTH = 4;
    private static final byte BP_MANAGER_UPLOAD_CHARACTERISTIC_USER_NAME_EVENT = -125;

    // BPMonitors use 16-bit and 128-bit UUIDs, however here they
    // are all represented as 128-bit UUIDs
    private static final int BP_MANAGER_SIZE_OF_16_BIT_UUID = 2;
    private static final int BP_MANAGER_SIZE_OF_128_BIT_UUID = 16;
    private static final int BP_MANAGER_SIZE_OF_BYTE = 1;
    private static final int BP_MANAGER_SIZE_OF_WORD = 2;
    private static final int BP_MANAGER_SIZE_OF_SFLOAT = 2;
    private static final int BP_MANAGER_SIZE_OF_DWORD = 4;
    private static final int BP_MANAGER_SIZE_OF_DDWORD = 8;
    private static final int BP_MANAGER_SIZE_OF_FLOAT =
            4;

    /**
     * Advertising data types the scan callback acts on; any other type in a scan record is stepped
     * over using its length byte.
     */
    private static final int BP_MANAGER_ADVERTISING_DATA_TYPE_INCOMPLETE_LIST_OF_16_BIT_SERVICE_CLASS_UUIDS =
            2;
    private static final int BP_MANAGER_ADVERTISING_DATA_TYPE_COMPLETE_LIST_OF_16_BIT_SERVICE_CLASS_UUIDS =
            3;
    private static final int BP_MANAGER_ADVERTISING_DATA_TYPE_INCOMPLETE_LIST_OF_128_BIT_SERVICE_CLASS_UUIDS =
            6;
    private static final int BP_MANAGER_ADVERTISING_DATA_TYPE_COMPLETE_LIST_OF_128_BIT_SERVICE_CLASS_UUIDS =
            7;
    private static final int BP_MANAGER_ADVERTISING_DATA_TYPE_COMPLETE_LOCAL_NAME = 9;

    /**
     * The Device Information service and its manufacturer name, serial number, hardware, software
     * and firmware revision characteristics, each a 16-bit assigned number placed in the Bluetooth
     * base UUID. This is the same form the scan parser builds from a 16-bit advertised UUID.
     */
    private static final UUID BP_MANAGER_DEVICE_INFORMATION_SERVICE_UUID =
            UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID BP_MANAGER_DEVICE_INFORMATION_MANUFACTURE_CHARACTERISTIC_UUID =
            UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    private static final UUID BP_MANAGER_DEVICE_INFORMATION_SERIAL_NUMBER_CHARACTERISTIC_UUID =
            UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    private static final UUID BP_MANAGER_DEVICE_INFORMATION_HARDWARE_VERSION_CHARACTERISTIC_UUID =
            UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    private static final UUID BP_MANAGER_DEVICE_INFORMATION_SOFTWARE_VERSION_CHARACTERISTIC_UUID =
            UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    private static final UUID BP_MANAGER_DEVICE_INFORMATION_FIRMWARE_VERSION_CHARACTERISTIC_UUID =
            UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    /**
     * Services of the supported monitors. Whichever one is matched during scanning is stored on
     * the BPMonitor and later looked up in onServicesDiscovered, so the same connection code
     * serves both.
     */
    private static final UUID BP_MANAGER_0604_SERVICE_UUID =
            UUID.fromString("00008b09-0000-1000-8000-00805f9b34fb");
    private static final UUID BP_MANAGER_0634_SERVICE_UUID =
            UUID.fromString("00007889-0000-1000-8000-00805f9b34fb");

    /**
     * Scan filter: a device is reported only if the service UUID parsed from its advertisement
     * equals one of these entries.
     */
    private static UUID[] serviceUUIDs = {BP_MANAGER_0604_SERVICE_UUID, BP_MANAGER_0634_SERVICE_UUID};

    /**
     * Characteristics inside the monitor's own service. Measurements and upload events arrive as
     * indications, while commands are written to the download characteristic.
     */
    private static final UUID BP_MANAGER_BP_MONITOR_MEASUREMENT_CHARACTERISTIC =
            UUID.fromString("00008a91-0000-1000-8000-00805f9b34fb");

    private static final UUID
            BP_MANAGER_BP_MONITOR_INTERMEDIATE_MEASUREMENT_CHARACTERISTIC =
            UUID.fromString("00008a92-0000-1000-8000-00805f9b34fb");

    private static final UUID BP_MANAGER_BP_MONITOR_DOWNLOAD_CHARACTERISTIC =
            UUID.fromString("00008a81-0000-1000-8000-00805f9b34fb");

    private static final UUID BP_MANAGER_BP_MONITOR_UPLOAD_CHARACTERISTIC =
            UUID.fromString("00008a82-0000-1000-8000-00805f9b34fb");

    /**
     * Static, so every callback site reaches the same listener. sharedManager installs
     * BP_MANAGER_NULL_CALLBACKS when it creates the instance, which lets the callback sites run
     * before a client registers its own listener.
     */
    private static BPManagerCallbacks bpManagerCallbacks = null;

    private static final BPManagerCallbacks BP_MANAGER_NULL_CALLBACKS =
            new BPManagerCallbacks.Null();

    /**
     * sharedBPManager is created lazily by sharedManager; initialized is set by initialize and
     * guards scanning, connecting and the Bluetooth checks.
     */
    private static BPManager sharedBPManager = null;
    private static boolean initialized = false;
    /**
     * parentActivity is the Context given to connectGatt and used for the package manager query;
     * it and the adapter are set only by a successful initialize.
     */
    private Activity parentActivity = null;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * The monitor currently being connected or connected, or null when idle. Each GATT callback
     * ignores events whose device address differs from this monitor's peripheral, and the failure
     * and disconnect paths clear both it and its bluetoothGatt.
     */
    private BPMonitor _bpMonitor;
    /**
     * Written by both the public methods and the GATT callbacks; setUserName, setTime and
     * enableDisconnect all require msConnected.
     */
    private ManagerState managerState = ManagerState.msIdle;
    /**
     * writeQueue is drained only by processWriteQueue, which spends one writeCredits per write the
     * platform accepts. onCharacteristicWrite and onDescriptorWrite hand the credit back and drain
     * again, so with the initial value of one, at most one write is outstanding.
     */
    private Queue<BTWriteQueueEntry> writeQueue =
            new LinkedList<>(); // A queue is used to write to Bluetooth Low Energy peripherals
    // because they use a
    // queue to process one write at a time, and they notify you when
    // that write has been processed.  If you attempt to issue another
    // write before the previous write has been processed, your write
    // will fail.
    private int writeCredits;

    /**
     * Replaces the listener for every instance because the field is static. sharedManager sets the
     * null listener only when it first builds the instance, so a listener set here is kept across
     * later sharedManager calls.
     */
    public void setBPManagerCallbacks(BPManagerCallbacks bpManagerCallbacks) {
        BPManager.bpManagerCallbacks = bpManagerCallbacks;
    }

    /**
     * Protected so that clients obtain the instance through sharedManager.
     */
    protected BPManager() {
    }

    // Converts 16-bit IEEE-11073 float to 32-bit IEEE-754 float
    private float convertToIEEE754FloatFrom16BitFloat(short flt) {
        short mant;
        float ret;
        byte exp;

        // Splits the 16-bit value into a 12-bit signed mantissa and a 4-bit signed exponent and
        // returns mantissa × 10^exponent. Example: 0xF07B gives mantissa 0x07B = 123 and exponent
        // 0xF, sign-extended to -1, so the result is 123 × 0.1 = 12.3.
        mant = (short) (flt & 0xfff);
        exp = (byte) ((flt >> 12) & 0xf);
        if ((mant & 0x800) == 0x800) {
            mant = (short) (mant | 0xfffff000); // Extend the sign bit
        }

        if ((exp & 8) == 8) {
            exp = (byte) (exp | 0xf0); // Extend the sign bit
        }

        ret = mant * (float) Math.pow(10, exp);

        return ret;
    }

    // Converts 32-bit IEEE-11073 float to 32-bit IEEE-754 float
    private float convertToIEEE754FloatFrom32BitFloat(int flt) {
        int mant;
        float ret;
        byte exp;

        // Same scheme with a 24-bit signed mantissa and the whole top byte as a signed exponent.
        // Example: 0xFE0004D2 gives mantissa 0x0004D2 = 1234 and exponent (byte) 0xFE = -2, so the
        // result is 1234 × 0.01 = 12.34; the cast to byte is what makes the exponent negative.
        mant = flt & 0xffffff;
        exp = (byte) ((flt >> 24) & 0xff);
        if ((mant & 0x800000) == 0x800000) {
            mant = (mant | 0xff000000); // Extend the sign bit
        }

        ret = mant * (float) Math.pow(10, exp);

        return ret;
    }

    // Adds a command for the download characteristic to the write queue
    private void queueDownloadCharacteristicCommand(byte commandType, int commandLength, byte[] commandData) {
        // A command is accepted with no data, or with 1 to 19 data bytes and a non-null array;
        // anything else is skipped without notice. The buffer is the type byte followed by the
        // data, so enableDisconnect yields one byte and setTime five. It relies on
        // _bpMonitor.downloadCharacteristic having been filled in by onServicesDiscovered.
        if ((commandLength == 0) || ((commandLength > 0) && (commandLength <= BP_MANAGER_DOWNLOAD_CHARACTERISTIC_COMMAND_LENGTH - 1) && (commandData != null))) {
            // Create a one dimensional buffer to be written to the download characteristic
            byte[] dataBuffer = new byte[commandLength + 1];
            BTWriteQueueEntry writeQueueEntry = new BTWriteQueueEntry();
            dataBuffer[0] = commandType;
            if (commandData != null) {
                System.arraycopy(commandData, 0, dataBuffer, 1, commandLength);
            }

            writeQueueEntry.writeQueueEntryType = BTWriteQueueEntry.WriteQueueEntryType.wqtWriteCharacteristic;
            writeQueueEntry.characteristic = _bpMonitor.downloadCharacteristic;
            writeQueueEntry.dataBuffer = dataBuffer;
            writeQueue.add(writeQueueEntry);
        }
    }

    // Adds a command for setting indication for a characteristic to the write queue
    private void queueSetIndicationForCharacteristic(BluetoothGattCharacteristic theCharacteristic, boolean indicationSetting) {
        // Only queues the change; processWriteQueue does the enabling, so nothing reaches the
        // device until a credit is free.
        BTWriteQueueEntry writeQueueEntry = new BTWriteQueueEntry();
        writeQueueEntry.writeQueueEntryType = BTWriteQueueEntry.WriteQueueEntryType.wqtWriteDescriptor;
        writeQueueEntry.characteristic = theCharacteristic;
        writeQueueEntry.enable = indicationSetting;
        writeQueue.add(writeQueueEntry);
    }

    // Processes the write queue on behalf of the gatt object
    private synchronized void processWriteQueue(BluetoothGatt gatt) {
        // Writes entries in FIFO order until credits run out or the queue empties. An entry is
        // removed before it is tried, so one whose setValue, notification change, descriptor
        // lookup or write call fails is dropped without spending a credit and the loop moves to
        // the next. A null gatt leaves the queue untouched.
        if (gatt != null) {
            while ((writeCredits > 0) && (writeQueue.size() > 0)) {
                BTWriteQueueEntry writeQueueEntry = writeQueue.remove();
                if (writeQueueEntry != null) {
                    switch (writeQueueEntry.writeQueueEntryType) {
                        case wqtWriteCharacteristic:
                            // setValue only stores the bytes on the characteristic object and
                            // writeCharacteristic sends them. The credit is spent only when the
                            // platform accepts the request, because only then does
                            // onCharacteristicWrite hand it back.
                            if (writeQueueEntry.characteristic.setValue(writeQueueEntry.dataBuffer)) {
                                if (gatt.writeCharacteristic(writeQueueEntry.characteristic)) {
                                    --writeCredits;
                                }
                            }
                            break;
                        case wqtWriteDescriptor:
                            // setCharacteristicNotification turns on local delivery of updates to
                            // onCharacteristicChanged. The device starts sending only once the
                            // standard Client Characteristic Configuration descriptor (0x2902) is
                            // written. Enabling asks for indications rather than notifications.
                            if (gatt.setCharacteristicNotification(writeQueueEntry.characteristic, writeQueueEntry.enable)) {
                                BluetoothGattDescriptor descriptor =
                                        writeQueueEntry.characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                if (descriptor != null) {
                                    if (writeQueueEntry.enable) {
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                    } else {
                                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                                    }
                                    if (gatt.writeDescriptor(descriptor)) {
                                        --writeCredits;
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
    }

    // Commands are sent to the BP Monitor through the download characteristic
    private synchronized void writeDownloadCharacteristicCommand(byte commandType, int commandLength, byte[] commandData) {
        // Queues and then tries to drain at once, so the command goes out now if a credit is free,
        // or otherwise after the pending write completes. Does nothing without a current monitor
        // or with an out-of-range length.
        if (_bpMonitor != null) {
            if ((commandLength == 0) || ((commandLength > 0) && (commandLength <= BP_MANAGER_DOWNLOAD_CHARACTERISTIC_COMMAND_LENGTH - 1) && (commandData != null))) {
                queueDownloadCharacteristicCommand(commandType, commandLength, commandData);
                processWriteQueue(_bpMonitor.bluetoothGatt);
            }
        }
    }

    // Sets indication for the specified characteristic
    private synchronized void setIndicationForCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic theCharacteristic, boolean indicationSetting) {
        // Same queue-then-drain pattern for descriptor writes. onDescriptorWrite chains the
        // measurement and upload characteristics by calling this again after the first one
        // completes.
        if ((gatt != null) && (theCharacteristic != null)) {
            queueSetIndicationForCharacteristic(theCharacteristic, indicationSetting);
            processWriteQueue(gatt);
        }
    }

    // Returns the shared instance
    public static BPManager sharedManager() {
        // Builds the single instance on first call and installs the null listener only at that
        // moment.
        if (sharedBPManager == null) {
            sharedBPManager = new BPManager();
            bpManagerCallbacks = BP_MANAGER_NULL_CALLBACKS;
        }
        return sharedBPManager;
    }

    // Initializes the instance
    public int initialize(Activity theActivity) {
        // Later calls after a success return 0 and keep the first Activity. A null Activity
        // returns BP_MANAGER_ERROR_INVALID_PARAMETER. A missing Bluetooth system service or
        // adapter leaves initialized false and returns BP_MANAGER_ERROR_UNKNOWN, so the call can
        // be retried.
        int result = BP_MANAGER_ERROR_UNKNOWN;
        if (theActivity != null) {
            if (!initialized) {
                bluetoothManager = (BluetoothManager) theActivity.getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager != null) {
                    bluetoothAdapter = bluetoothManager.getAdapter();
                    if (bluetoothAdapter != null) {
                        parentActivity = theActivity;
                        initialized = true;
                        managerState = ManagerState.msIdle;
                        result = 0;
                    } else {
                        bluetoothManager = null;
                    }
                }
            } else {
                result = 0;
            }
        } else {
            result = BP_MANAGER_ERROR_INVALID_PARAMETER;
        }
        return result;
    }

    // Checks whether Bluetooth LE harware is available
    public int checkBluetoothLEHardwareAvailable() {
        // Queries the Bluetooth LE system feature through the Activity stored by initialize, which
        // is why initialization is checked first.
        int result = BP_MANAGER_ERROR_UNKNOWN;
        if (initialized) {
            if (parentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                result = 0;
            } else {
                result = BP_MANAGER_ERROR_NO_BLUETOOTH_LE_HARDWARE;
            }
        } else {
            result = BP_MANAGER_ERROR_NOT_INITIALIZED;
        }
        return result;
    }

    // Checks whether the Bluetooth adapter is enabled
    public int isBluetoothEnabled() {
        // Reports whether the adapter is switched on at this moment; it does not change the
        // adapter's state.
        int result = BP_MANAGER_ERROR_UNKNOWN;
        if (initialized) {
            if (bluetoothAdapter.isEnabled()) {
                result = 0;
            } else {
                result = BP_MANAGER_ERROR_BLUETOOTH_HARDWARE_NOT_ENABLED;
            }
        } else {
            result = BP_MANAGER_ERROR_NOT_INITIALIZED;
        }
        return result;
    }

    // Implements the callback used when Bluetooth LE peripherals are discovered
    // It obtains the device name and the service UUID from the advertising data,
    // and reports peripherals whose service UUID belongs to a known BP Monitor
    private BluetoothAdapter.LeScanCallback onLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                // Each advertising structure in scanRecord is a length byte (counting the type
                // byte and data), then a type byte, then the data. If several UUID structures
                // appear, the last one read wins, and only the first entry of each UUID list is
                // taken. A new BPMonitor is built for each matching advertisement, so one device
                // may be reported many times while scanning.
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    String deviceName = null;
                    UUID serviceUUID = null;

                    for (int i = 0; i < scanRecord.length; ) {
                        // Java bytes are signed, so a length byte of zero, or above 127, takes the
                        // else branch and ends the parse.
                        int length = scanRecord[i++];
                        if (length > 0) {
                            int type = scanRecord[i++];
                            // Once the type byte is consumed, length counts only the data. The i
                            // += length below therefore lands on the next structure whichever case
                            // ran, including cases that read nothing.
                            length--;
                            switch (type) {
                                case BP_MANAGER_ADVERTISING_DATA_TYPE_INCOMPLETE_LIST_OF_16_BIT_SERVICE_CLASS_UUIDS:
                                case BP_MANAGER_ADVERTISING_DATA_TYPE_COMPLETE_LIST_OF_16_BIT_SERVICE_CLASS_UUIDS:
                                    if ((length >= BP_MANAGER_SIZE_OF_16_BIT_UUID) && ((scanRecord.length - i) >= BP_MANAGER_SIZE_OF_16_BIT_UUID)) {
                                        // The two little-endian bytes become a short that is
                                        // formatted into the Bluetooth base UUID. Example: bytes
                                        // 0x0a 0x18 give 0x180a and the string
                                        // 0000180a-0000-1000-8000-00805f9b34fb. %x formats a
                                        // negative Short using 16 bits, so a high first digit does
                                        // not add extra ffff digits.
                                        ByteBuffer bb = ByteBuffer.allocate(BP_MANAGER_SIZE_OF_16_BIT_UUID);
                                        bb.order(ByteOrder.LITTLE_ENDIAN);
                                        bb.put(scanRecord, i, BP_MANAGER_SIZE_OF_16_BIT_UUID);
                                        serviceUUID =
                                                UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", bb.getShort(0)));
                                    }
                                    break;
                                case BP_MANAGER_ADVERTISING_DATA_TYPE_INCOMPLETE_LIST_OF_128_BIT_SERVICE_CLASS_UUIDS:
                                case BP_MANAGER_ADVERTISING_DATA_TYPE_COMPLETE_LIST_OF_128_BIT_SERVICE_CLASS_UUIDS:
                                    if ((length >= BP_MANAGER_SIZE_OF_128_BIT_UUID) && ((scanRecord.length - i) >= BP_MANAGER_SIZE_OF_128_BIT_UUID)) {
                                        ByteBuffer bb = ByteBuffer.allocate(BP_MANAGER_SIZE_OF_128_BIT_UUID);
                                        bb.order(ByteOrder.LITTLE_ENDIAN);
                                        bb.put(scanRecord, i, BP_MANAGER_SIZE_OF_128_BIT_UUID);
                                        // The 16 bytes are stored least significant first. Read as
                                        // little-endian longs, the first eight form the low half
                                        // of the UUID and the last eight the high half.
                                        long lsb = bb.getLong(0);
                                        long msb = bb.getLong(8);
                                        serviceUUID = new UUID(msb, lsb);
                                    }
                                    break;
                                case BP_MANAGER_ADVERTISING_DATA_TYPE_COMPLETE_LOCAL_NAME:
                                    if (length > 0 && (scanRecord.length - i) >= length) {
                                        // The name bytes are decoded with the platform default
                                        // charset, and only if the whole structure fits in the
                                        // record. Without a name structure, deviceName reaches
                                        // didDiscoverMonitor as null.
                                        deviceName = new String(scanRecord, i, length);
                                    }
                                    break;
                            }
                            i += length;
                        } else {
                            i = scanRecord.length;
                        }
                    }

                    // Matching uses equals against serviceUUIDs. An advertised 16-bit UUID can
                    // match a listed entry because both are expressed in the same base UUID form.
                    if ((null != serviceUUID) && checkIfUuidInUuidArray(serviceUUIDs, serviceUUID)) {
                        BPMonitor discoveredBPMonitor = new BPMonitor();
                        discoveredBPMonitor.bpmPeripheral = device;
                        discoveredBPMonitor.isConnected = false;
                        discoveredBPMonitor.setServiceUUID(serviceUUID);

                        // The listener may throw JSONException; it is printed and not rethrown.
                        try {
                            bpManagerCallbacks.didDiscoverMonitor(discoveredBPMonitor, deviceName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

    /**
     * Registers onLeScanCallback with the adapter, and a refusal from the adapter comes back as
     * BP_MANAGER_ERROR_UNKNOWN. Discovered monitors arrive through didDiscoverMonitor until
     * stopScanning is called.
     */
    public int startScanning() {
        int result = BP_MANAGER_ERROR_UNKNOWN;
        if (initialized) {
            if (bluetoothAdapter.startLeScan(onLeScanCallback)) {
                result = 0;
            } else {
                result = BP_MANAGER_ERROR_UNKNOWN;
            }
        } else {
            result = BP_MANAGER_ERROR_NOT_INITIALIZED;
        }
        return result;
    }

    /**
     * Unregisters the same onLeScanCallback object that startScanning registered, which is why the
     * callback is held in a field. Returns 0 whenever the manager is initialized.
     */
    public int stopScanning() {
        int result = BP_MANAGER_ERROR_UNKNOWN;
        if (initialized) {
            bluetoothAdapter.stopLeScan(onLeScanCallback);
            result = 0;
        } else {
            result = BP_MANAGER_ERROR_NOT_INITIALIZED;
        }
        return result;
    }

    // Handles communication with the BPMonitor once the BluetoothGatt is created
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        // Only a successful connect while in msWaitingConnect for the current monitor starts
        // service discovery; a connected event with another status or state is ignored. On
        // disconnect, a monitor still in setup goes to didFailToConnectMonitor with
        // BP_MANAGER_ERROR_UNKNOWN, and a connected one goes to didDisconnectMonitor with the raw
        // status. The gatt is closed on every disconnect, including one arriving in msIdle after a
        // cancel or failure path, which sends no callback.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (managerState == ManagerState.msWaitingConnect) {
                        // The address comparison keeps events from another device or a stale gatt
                        // from advancing this monitor's state; the same check opens every callback
                        // below.
                        if ((_bpMonitor != null) && (gatt.getDevice().getAddress().equals(_bpMonitor.bpmPeripheral.getAddress()))) {
                            managerState = ManagerState.msWaitingServiceDiscovery;
                            if (_bpMonitor.bluetoothGatt != null) {
                                // Discovery is started on the gatt stored by
                                // connectToBloodPressureMonitor. Its result arrives in
                                // onServicesDiscovered, which acts only in
                                // msWaitingServiceDiscovery.
                                _bpMonitor.bluetoothGatt.discoverServices();
                            }
                        }
                    }
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                switch (managerState) {
                    case msWaitingConnect:
                    case msWaitingServiceDiscovery:
                    case msWaitingDeviceInformationManufactureCharacteristic:
                    case msWaitingDeviceInformationSerialNumberCharacteristic:
                    case msWaitingDeviceInformationHardwareVersionCharacteristic:
                    case msWaitingDeviceInformationSoftwareVersionCharacteristic:
                    case msWaitingDeviceInformationFirmwareVersionCharacteristic:
                    case msConnectingForPairing:
                    case msConnecting: {
                        if ((_bpMonitor != null) && (gatt.getDevice().getAddress().equals(_bpMonitor.bpmPeripheral.getAddress()))) {
                            // The reference is kept so the listener still receives the monitor
                            // after _bpMonitor is cleared. The state is reset before the callback,
                            // so connectToBloodPressureMonitor would accept a new monitor from
                            // inside the listener.
                            BPMonitor disconnectedBPMonitor = _bpMonitor;
                            _bpMonitor.bluetoothGatt = null;
                            _bpMonitor = null;
                            managerState = ManagerState.msIdle;
                            bpManagerCallbacks.didFailToConnectMonitor(disconnectedBPMonitor, BP_MANAGER_ERROR_UNKNOWN);
                        }
                        break;
                    }
                    case msConnected: {
                        if ((_bpMonitor != null) && (gatt.getDevice().getAddress().equals(_bpMonitor.bpmPeripheral.getAddress()))) {
                            BPMonitor disconnectedBPMonitor = _bpMonitor;
                            _bpMonitor.bluetoothGatt = null;
                            _bpMonitor = null;
                            managerState = ManagerState.msIdle;
                            disconnectedBPMonitor.isConnected = false;
                            bpManagerCallbacks.didDisconnectMonitor(disconnectedBPMonitor, status);
                        }
                        break;
                    }
                }
                gatt.close();
            }
        }

        // Resolves the Device Information service and the monitor service chosen at scan time,
        // then all eight characteristics; a missing one fails the connection with MISSING_SERVICE
        // or MISSING_CHARACTERISTIC. A nonzero broadcastID means this BPMonitor object has already
        // paired, so it goes straight to msConnecting. Otherwise it starts the chain of five
        // device information reads, each completion in onCharacteristicRead issuing the next.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (managerState == ManagerState.msWaitingServiceDiscovery) {
                if ((_bpMonitor != null) && (gatt.getDevice().getAddress().equals(_bpMonitor.bpmPeripheral.getAddress()))) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        BluetoothGattService deviceInformationService =
                                gatt.getService(BP_MANAGER_DEVICE_INFORMATION_SERVICE_UUID);
                        // getServiceUUID returns the UUID matched during scanning, so the same
                        // lookup works for either monitor service.
                        BluetoothGattService bpMonitorService =
                                gatt.getService(_bpMonitor.getServiceUUID());
                        if ((deviceInformationService != null) && (bpMonitorService != null)) {
                            _bpMonitor.manufactureCharacteristic =
                                    deviceInformationService.getCharacteristic(BP_MANAGER_DEVICE_INFORMATION_MANUFACTURE_CHARACTERISTIC_UUID);
                            _bpMonitor.serialNumberCharacteristic =
                                    deviceInformationService.getCharacteristic(BP_MANAGER_DEVICE_INFORMATION_SERIAL_NUMBER_CHARACTERISTIC_UUID);
                            _bpMonitor.hardwareVersionCharacteristic =
                                    deviceInformationService.getCharacteristic(BP_MANAGER_DEVICE_INFORMATION_HARDWARE_VERSION_CHARACTERISTIC_UUID);
                            _bpMonitor.softwareVersionCharacteristic =
                                    deviceInformationService.getCharacteristic(BP_MANAGER_DEVICE_INFORMATION_SOFTWARE_VERSION_CHARACTERISTIC_UUID);
                            _bpMonitor.firmwareVersionCharacteristic =
                                    deviceInformationService.getCharacteristic(BP_MANAGER_DEVICE_INFORMATION_FIRMWARE_VERSION_CHARACTERISTIC_UUID);
                            _bpMonitor.measurementCharacteristic =
                                    bpMonitorService.getCharacteristic(BP_MANAGER_BP_MONITOR_MEASUREMENT_CHARACTERISTIC);
                            _bpMonitor.downloadCharacteristic =
                                    bpMonitorService.getCharacteristic(BP_MANAGER_BP_MONITOR_DOWNLOAD_CHARACTERISTIC);
                            _bpMonitor.uploadCharacteristic =
                                    bpMonitorService.getCharacteristic(BP_MANAGER_BP_MONITOR_UPLOAD_CHARACTERISTIC);
                            // All eight must be present even on the reconnect path, which reads
                            // none of the device information characteristics.
                            if (   (_bpMonitor.manufactureCharacteristic != null)
                                    && (_bpMonitor.serialNumberCharacteristic != null)
                                    && (_bpMonitor.hardwareVersionCharacteristic != null)
                                    && (_bpMonitor.softwareVersionCharacteristic != null)
                                    && (_bpMonitor.firmwareVersionCharacteristic != null)
                                    && (_bpMonitor.measurementCharacteristic != null)
                                    && (_bpMonitor.downloadCharacteristic != null)
                                    && (_bpMonitor.uploadCharacteristic != null)) {
                                // Both paths end by enabling measurement indications, here
                                // directly and after the five reads otherwise. onDescriptorWrite
                                // then enables the upload characteristic, after which the device's
                                // upload events drive the rest.
                                if (_bpMonitor.broadcastID != 0) {
                                    managerState = ManagerState.msConnecting;
                                    setIndicationForCharacteristic(gatt, _bpMonitor.measurementCharacteristic, true);
                                } else {
                                    managerState = ManagerState.msWaitingDeviceInformationManufactureCharacteristic;
                                    // readCharacteristic only starts the read; a false return
                                    // means it could not be issued and is treated as a connection
                                    // failure.
                                    if (!gatt.readCharacteristic(_bpMonitor.manufactureCharacteristic)) {
                                        // Failure pattern used throughout: the monitor is saved,
                                        // its gatt and _bpMonitor are cleared and the state set to
                                        // msIdle before disconnect. While the state is still idle,
                                        // the STATE_DISCONNECTED event that follows only closes
                                        // the gatt instead of reporting a second failure.
                                        BPMonitor failedBPMonitor = _bpMonitor;
                                        _bpMonitor.bluetoothGatt = null;
                                        _bpMonitor = null;
                                        managerState = ManagerState.msIdle;
                                        gatt.disconnect();
                                        bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, BP_MANAGER_ERROR_UNKNOWN);
                                    }
                                }
                            } else {
                                BPMonitor failedBPMonitor = _bpMonitor;
                                _bpMonitor.bluetoothGatt = null;
                                _bpMonitor = null;
                                managerState = ManagerState.msIdle;
                                gatt.disconnect();
                                bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, BP_MANAGER_ERROR_MISSING_CHARACTERISTIC);
                            }
                        } else {
                            BPMonitor failedBPMonitor = _bpMonitor;
                            _bpMonitor.bluetoothGatt = null;
                            _bpMonitor = null;
                            managerState = ManagerState.msIdle;
                            gatt.disconnect();
                            bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, BP_MANAGER_ERROR_MISSING_SERVICE);
                        }
                    } else {
                        // Here the raw GATT status is passed on as the error, not one of the
                        // BP_MANAGER_ERROR codes.
                        BPMonitor failedBPMonitor = _bpMonitor;
                        _bpMonitor.bluetoothGatt = null;
                        _bpMonitor = null;
                        managerState = ManagerState.msIdle;
                        gatt.disconnect();
                        bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, status);
                    }
                }
            }
        }

        // Each case accepts only the characteristic it is waiting for, stores its string value and
        // reads the next, so the reads run strictly in sequence: manufacture, serial number,
        // hardware, software, firmware. A failed status, an unexpected characteristic or a read
        // that cannot be issued ends the connection. Reads arriving in any other state are
        // ignored.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            switch (managerState) {
                case msWaitingDeviceInformationManufactureCharacteristic:
                    if ((_bpMonitor != null) && (gatt.getDevice().getAddress().equals(_bpMonitor.bpmPeripheral.getAddress()))) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (characteristic.getUuid().equals(BP_MANAGER_DEVICE_INFORMATION_MANUFACTURE_CHARACTERISTIC_UUID)) {
                                // getStringValue(0) decodes the value from its first byte. These
                                // strings stay on the BPMonitor across reconnects, because
                                // connectToBloodPressureMonitor clears them only while broadcastID
                                // is zero.
                                _bpMonitor.manufacture = characteristic.getStringValue(0);
                                managerState = ManagerState.msWaitingDeviceInformationSerialNumberCharacteristic;
                                if (!gatt.readCharacteristic(_bpMonitor.serialNumberCharacteristic)) {
                                    BPMonitor failedBPMonitor = _bpMonitor;
                                    _bpMonitor.bluetoothGatt = null;
                                    _bpMonitor = null;
                                    managerState = ManagerState.msIdle;
                                    gatt.disconnect();
                                    bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, BP_MANAGER_ERROR_UNKNOWN);
                                }
                            } else {
                                BPMonitor failedBPMonitor = _bpMonitor;
                                _bpMonitor.bluetoothGatt = null;
                                _bpMonitor = null;
                                managerState = ManagerState.msIdle;
                                gatt.disconnect();
                                bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, BP_MANAGER_ERROR_MISSING_CHARACTERISTIC);
                            }
                        } else {
                            BPMonitor failedBPMonitor = _bpMonitor;
                            _bpMonitor.bluetoothGatt = null;
                            _bpMonitor = null;
                            managerState = ManagerState.msIdle;
                            gatt.disconnect();
                            bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, status);
                        }
                    }
                    break;
                case msWaitingDeviceInformationSerialNumberCharacteristic:
                    if ((_bpMonitor != null) && (gatt.getDevice().getAddress().equals(_bpMonitor.bpmPeripheral.getAddress()))) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (characteristic.getUuid().equals(BP_MANAGER_DEVICE_INFORMATION_SERIAL_NUMBER_CHARACTERISTIC_UUID)) {
                                _bpMonitor.serialNumber = characteristic.getStringValue(0);
                                managerState = ManagerState.msWaitingDeviceInformationHardwareVersionCharacteristic;
                                if (!gatt.readCharacteristic(_bpMonitor.hardwareVersionCharacteristic)) {
                                    BPMonitor failedBPMonitor = _bpMonitor;
                                    _bpMonitor.bluetoothGatt = null;
                                    _bpMonitor = null;
                                    managerState = ManagerState.msIdle;
                                    gatt.disconnect();
                                    bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, BP_MANAGER_ERROR_UNKNOWN);
                                }
                            } else {
                                BPMonitor failedBPMonitor = _bpMonitor;
                                _bpMonitor.bluetoothGatt = null;
                                _bpMonitor = null;
                                managerState = ManagerState.msIdle;
                                gatt.disconnect();
                                bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, BP_MANAGER_ERROR_MISSING_CHARACTERISTIC);
                            }
                        } else {
                            BPMonitor failedBPMonitor = _bpMonitor;
                            _bpMonitor.bluetoothGatt = null;
                            _bpMonitor = null;
                            managerState = ManagerState.msIdle;
                            gatt.disconnect();
                            bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, status);
                        }
                    }
                    break;
                case msWaitingDeviceInformationHardwareVersionCharacteristic:
                    if ((_bpMonitor != null) && (gatt.getDevice().getAddress().equals(_bpMonitor.bpmPeripheral.getAddress()))) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (characteristic.getUuid().equals(BP_MANAGER_DEVICE_INFORMATION_HARDWARE_VERSION_CHARACTERISTIC_UUID)) {
                                _bpMonitor.hardwareVersion = characteristic.getStringValue(0);
                                managerState = ManagerState.msWaitingDeviceInformationSoftwareVersionCharacteristic;
                                if (!gatt.readCharacteristic(_bpMonitor.softwareVersionCharacteristic)) {
                                    BPMonitor failedBPMonitor = _bpMonitor;
                                    _bpMonitor.bluetoothGatt = null;
                                    _bpMonitor = null;
                                    managerState = ManagerState.msIdle;
                                    gatt.disconnect();
                                    bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, BP_MANAGER_ERROR_UNKNOWN);
                                }
                            } else {
                                BPMonitor failedBPMonitor = _bpMonitor;
                                _bpMonitor.bluetoothGatt = null;
                                _bpMonitor = null;
                                managerState = ManagerState.msIdle;
                                gatt.disconnect();
                                bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, BP_MANAGER_ERROR_MISSING_CHARACTERISTIC);
                            }
                        } else {
                            BPMonitor failedBPMonitor = _bpMonitor;
                            _bpMonitor.bluetoothGatt = null;
                            _bpMonitor = null;
                            managerState = ManagerState.msIdle;
                            gatt.disconnect();
                            bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, status);
                        }
                    }
                    break;
                case msWaitingDeviceInformationSoftwareVersionCharacteristic:
                    if ((_bpMonitor != null) && (gatt.getDevice().getAddress().equals(_bpMonitor.bpmPeripheral.getAddress()))) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (characteristic.getUuid().equals(BP_MANAGER_DEVICE_INFORMATION_SOFTWARE_VERSION_CHARACTERISTIC_UUID)) {
                                _bpMonitor.softwareVersion = characteristic.getStringValue(0);
                                managerState = ManagerState.msWaitingDeviceInformationFirmwareVersionCharacteristic;
                                if (!gatt.readCharacteristic(_bpMonitor.firmwareVersionCharacteristic)) {
                                    BPMonitor failedBPMonitor = _bpMonitor;
                                    _bpMonitor.bluetoothGatt = null;
                                    _bpMonitor = null;
                                    managerState = ManagerState.msIdle;
                                    gatt.disconnect();
                                    bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, BP_MANAGER_ERROR_UNKNOWN);
                                }
                            } else {
                                BPMonitor failedBPMonitor = _bpMonitor;
                                _bpMonitor.bluetoothGatt = null;
                                _bpMonitor = null;
                                managerState = ManagerState.msIdle;
                                gatt.disconnect();
                                bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, BP_MANAGER_ERROR_MISSING_CHARACTERISTIC);
                            }
                        } else {
                            BPMonitor failedBPMonitor = _bpMonitor;
                            _bpMonitor.bluetoothGatt = null;
                            _bpMonitor = null;
                            managerState = ManagerState.msIdle;
                            gatt.disconnect();
                            bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, status);
                        }
                    }
                    break;
                case msWaitingDeviceInformationFirmwareVersionCharacteristic:
                    if ((_bpMonitor != null) && (gatt.getDevice().getAddress().equals(_bpMonitor.bpmPeripheral.getAddress()))) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (characteristic.getUuid().equals(BP_MANAGER_DEVICE_INFORMATION_FIRMWARE_VERSION_CHARACTERISTIC_UUID)) {
                                _bpMonitor.firmwareVersion = characteristic.getStringValue(0);
                                // After the last read the manager enters pairing mode and enables
                                // measurement indications. The pairing exchange starts once
                                // onDescriptorWrite has enabled upload indications as well.
                                managerState = ManagerState.msConnectingForPairing;
                                setIndicationForCharacteristic(gatt, _bpMonitor.measurementCharacteristic, true);
                            } else {
                                BPMonitor failedBPMonitor = _bpMonitor;
                                _bpMonitor.bluetoothGatt = null;
                                _bpMonitor = null;
                                managerState = ManagerState.msIdle;
                                gatt.disconnect();
                                bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, BP_MANAGER_ERROR_MISSING_CHARACTERISTIC);
                            }
                        } else {
                            BPMonitor failedBPMonitor = _bpMonitor;
                            _bpMonitor.bluetoothGatt = null;
                            _bpMonitor = null;
                            managerState = ManagerState.msIdle;
                            gatt.disconnect();
                            bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, status);
                        }
                    }
                    break;
            }
        }

        // Dispatches indications by state. During pairing and reconnecting only upload events are
        // handled, and once connected only measurement indications are parsed. Events from another
        // device, in any other state, or with an upload event code that has no case here are
        // dropped.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if ((_bpMonitor != null) && (gatt.getDevice().getAddress().equals(_bpMonitor.bpmPeripheral.getAddress()))) {
                switch (managerState) {
                    case msConnectingForPairing:
                        if (characteristic.getUuid().equals(BP_MANAGER_BP_MONITOR_UPLOAD_CHARACTERISTIC)) {
                            byte[] uploadCharacteristicEvent = characteristic.getValue();
                            if ((uploadCharacteristicEvent != null) && (uploadCharacteristicEvent.length > 0)) {
                                // Pairing as handled here: the password event stores the device's
                                // password and answers with a new broadcast ID, and the random
                                // number event is answered with the random number XOR the
                                // password. User name events fill in the two names, and pairing
                                // completes when both are non-null.
                                switch (uploadCharacteristicEvent[0]) {
                                    case BP_MANAGER_UPLOAD_CHARACTERISTIC_PASSWORD_EVENT:
                                        if (uploadCharacteristicEvent.length >= BP_MANAGER_SIZE_OF_BYTE + BP_MANAGER_UPLOAD_CHARACTERISTIC_PASSWORD_EVENT_LENGTH) {
                                            ByteBuffer bb = ByteBuffer.allocate(BP_MANAGER_SIZE_OF_DWORD);
                                            bb.order(ByteOrder.LITTLE_ENDIAN);
                                            bb.put(uploadCharacteristicEvent, 1, BP_MANAGER_SIZE_OF_DWORD);
                                            // The four bytes after the event code are read
                                            // little-endian, so 0x78 0x56 0x34 0x12 becomes the
                                            // password 0x12345678. It stays on the BPMonitor for
                                            // the XOR answer on later connections.
                                            _bpMonitor.password = bb.getInt(0);
                                            Random rnd = new Random();
                                            // The new broadcast ID is sent little-endian as the 4
                                            // data bytes of the broadcast ID command. Any nonzero
                                            // value kept on this BPMonitor makes
                                            // onServicesDiscovered skip pairing on the next
                                            // connection.
                                            _bpMonitor.broadcastID = rnd.nextInt();

                                            bb = ByteBuffer.allocate(BP_MANAGER_SIZE_OF_DWORD);
                                            bb.order(ByteOrder.LITTLE_ENDIAN);
                                            bb.putInt(_bpMonitor.broadcastID);
                                            byte[] broadcastIDBuffer = bb.array();
                                            writeDownloadCharacteristicCommand(BP_MANAGER_DOWNLOAD_CHARACTERISTIC_BROADCAST_ID_COMMAND,
                                                    broadcastIDBuffer.length,
                                                    broadcastIDBuffer);

                                        } else {
                                            BPMonitor failedBPMonitor = _bpMonitor;
                                            _bpMonitor.bluetoothGatt = null;
                                            _bpMonitor = null;
                                            managerState = ManagerState.msIdle;
                                            gatt.disconnect();
                                            bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, BP_MANAGER_ERROR_INVALID_UPLOAD_CHACTERISTIC_PASSWORD);
                                        }
                                        break;
                                    case BP_MANAGER_UPLOAD_CHARACTERISTIC_RANDOM_NUMBER_EVENT:
                                        if (uploadCharacteristicEvent.length >= BP_MANAGER_SIZE_OF_BYTE + BP_MANAGER_UPLOAD_CHARACTERISTIC_RANDOM_NUMBER_EVENT_LENGTH) {
                                            int result;
                                            ByteBuffer bb = ByteBuffer.allocate(BP_MANAGER_SIZE_OF_DWORD);
                                            bb.order(ByteOrder.LITTLE_ENDIAN);
                                            bb.put(uploadCharacteristicEvent, 1, BP_MANAGER_SIZE_OF_DWORD);
                                            int randomNumber = bb.getInt(0);
                                            // Example: random number 0x12345678 with password
                                            // 0x0000FFFF gives 0x1234A987, written back as bytes
                                            // 0x87 0xA9 0x34 0x12 after the result command byte.
                                            // The write's completion hands the credit back in
                                            // onCharacteristicWrite.
                                            result = randomNumber ^ _bpMonitor.password;
                                            bb = ByteBuffer.allocate(BP_MANAGER_SIZE_OF_DWORD);
                                            bb.order(ByteOrder.LITTLE_ENDIAN);
                                            bb.putInt(result);
                                            byte[] resultBuffer = bb.array();
                                            writeDownloadCharacteristicCommand(BP_MANAGER_DOWNLOAD_CHARACTERISTIC_RESULT_COMMAND,
                                                    resultBuffer.length,
                                                    resultBuffer);
                                        } else {
                                            BPMonitor failedBPMonitor = _bpMonitor;
                                            _bpMonitor.bluetoothGatt = null;
                                            _bpMonitor = null;
                                            managerState = ManagerState.msIdle;
                                            gatt.disconnect();
                                            bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, BP_MANAGER_ERROR_INVALID_UPLOAD_CHACTERISTIC_RANDOM_NUMBER);
                                        }
                                        break;
                                    case BP_MANAGER_UPLOAD_CHARACTERISTIC_USER_NAME_EVENT:
                                        // Byte 1 selects the user slot and the name starts at byte
                                        // 2. A one-byte event switches on 0 and, like any slot
                                        // other than 1 or 2, stores nothing. trim removes
                                        // surrounding spaces, such as the padding setUserName
                                        // writes.
                                        switch ((uploadCharacteristicEvent.length > 1) ? uploadCharacteristicEvent[1] : 0) {
                                            case 1:
                                                _bpMonitor.userNumber1UserName = characteristic.getStringValue(2);
                                                _bpMonitor.userNumber1UserName = _bpMonitor.userNumber1UserName.trim();
                                                break;
                                            case 2:
                                                _bpMonitor.userNumber2UserName = characteristic.getStringValue(2);
                                                _bpMonitor.userNumber2UserName = _bpMonitor.userNumber2UserName.trim();
                                                break;
                                        }
                                        // The check runs after every user name event, so
                                        // didConnectMonitor fires on the event that supplies the
                                        // second name. Because connect cleared both names for an
                                        // unpaired monitor, both must arrive during this
                                        // connection.
                                        if ((_bpMonitor.userNumber1UserName != null) &&
                                                (_bpMonitor.userNumber2UserName != null)) {
                                            managerState = ManagerState.msConnected;
                                            _bpMonitor.isConnected = true;
                                            try {
                                                bpManagerCallbacks.didConnectMonitor(_bpMonitor);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // An empty or absent upload value is reported with the password
                                // error code in both setup states.
                                BPMonitor failedBPMonitor = _bpMonitor;
                                _bpMonitor.bluetoothGatt = null;
                                _bpMonitor = null;
                                managerState = ManagerState.msIdle;
                                gatt.disconnect();
                                bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, BP_MANAGER_ERROR_INVALID_UPLOAD_CHACTERISTIC_PASSWORD);
                            }
                        }
                        break;
                    // A monitor that has already paired only sends the random number challenge,
                    // answered with the stored password. onCharacteristicWrite moves to
                    // msConnected when that result write completes.
                    case msConnecting:
                        if (characteristic.getUuid().equals(BP_MANAGER_BP_MONITOR_UPLOAD_CHARACTERISTIC)) {
                            byte[] uploadCharacteristicEvent = characteristic.getValue();
                            if ((uploadCharacteristicEvent != null) && (uploadCharacteristicEvent.length > 0)) {
                                switch (uploadCharacteristicEvent[0]) {
                                    case BP_MANAGER_UPLOAD_CHARACTERISTIC_RANDOM_NUMBER_EVENT:
                                        if (uploadCharacteristicEvent.length >= BP_MANAGER_SIZE_OF_BYTE + BP_MANAGER_UPLOAD_CHARACTERISTIC_RANDOM_NUMBER_EVENT_LENGTH) {
                                            int result;
                                            ByteBuffer bb = ByteBuffer.allocate(BP_MANAGER_SIZE_OF_DWORD);
                                            bb.order(ByteOrder.LITTLE_ENDIAN);
                                            bb.put(uploadCharacteristicEvent, 1, BP_MANAGER_SIZE_OF_DWORD);
                                            int randomNumber = bb.getInt(0);
                                            result = randomNumber ^ _bpMonitor.password;
                                            bb = ByteBuffer.allocate(BP_MANAGER_SIZE_OF_DWORD);
                                            bb.order(ByteOrder.LITTLE_ENDIAN);
                                            bb.putInt(result);
                                            byte[] resultBuffer = bb.array();
                                            writeDownloadCharacteristicCommand(BP_MANAGER_DOWNLOAD_CHARACTERISTIC_RESULT_COMMAND,
                                                    resultBuffer.length,
                                                    resultBuffer);
                                        } else {
                                            BPMonitor failedBPMonitor = _bpMonitor;
                                            _bpMonitor.bluetoothGatt = null;
                                            _bpMonitor = null;
                                            managerState = ManagerState.msIdle;
                                            gatt.disconnect();
                                            bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, BP_MANAGER_ERROR_INVALID_UPLOAD_CHACTERISTIC_RANDOM_NUMBER);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                BPMonitor failedBPMonitor = _bpMonitor;
                                _bpMonitor.bluetoothGatt = null;
                                _bpMonitor = null;
                                managerState = ManagerState.msIdle;
                                gatt.disconnect();
                                bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, BP_MANAGER_ERROR_INVALID_UPLOAD_CHACTERISTIC_PASSWORD);
                            }
                        }
                        break;
                    case msConnected:
                        // Fields are read in a fixed order regardless of the flag bits: flags (1
                        // byte); systolic, diastolic and mean arterial pressure (2 bytes each);
                        // timestamp (4); pulse rate (2); user number (1), 14 bytes in all. Each
                        // field is read only if enough bytes remain, so a short value leaves the
                        // rest at zero. All multi-byte fields are little-endian.
                        if (characteristic.getUuid().equals(BP_MANAGER_BP_MONITOR_MEASUREMENT_CHARACTERISTIC)) {
                            byte measurementCharacteristicFlags = 0;
                            short systolic = 0;
                            short diastolic = 0;
                            short meanArterialPressure = 0;
                            long timeStamp = 0;
                            short pulseRate = 0;
                            byte userNumber = 0;
                            byte measurementStatus = 0; // This is never set

                            int nextIndex;
                            byte[] measurementCharacteristicEvent = characteristic.getValue();
                            nextIndex = 0;

                            if (measurementCharacteristicEvent.length > nextIndex) {
                                measurementCharacteristicFlags = measurementCharacteristicEvent[nextIndex];
                                nextIndex += BP_MANAGER_SIZE_OF_BYTE;
                            }
                            if ((measurementCharacteristicEvent.length >= nextIndex + BP_MANAGER_SIZE_OF_SFLOAT)) {
                                ByteBuffer bb = ByteBuffer.allocate(BP_MANAGER_SIZE_OF_SFLOAT);
                                bb.order(ByteOrder.LITTLE_ENDIAN);
                                bb.put(measurementCharacteristicEvent, nextIndex, BP_MANAGER_SIZE_OF_SFLOAT);
                                // The three pressures are passed on as raw 16-bit values and are
                                // not converted from the SFLOAT format here.
                                systolic = bb.getShort(0);
                                nextIndex += BP_MANAGER_SIZE_OF_SFLOAT;
                            }
                            if ((measurementCharacteristicEvent.length >= nextIndex + BP_MANAGER_SIZE_OF_SFLOAT)) {
                                ByteBuffer bb = ByteBuffer.allocate(BP_MANAGER_SIZE_OF_SFLOAT);
                                bb.order(ByteOrder.LITTLE_ENDIAN);
                                bb.put(measurementCharacteristicEvent, nextIndex, BP_MANAGER_SIZE_OF_SFLOAT);
                                diastolic = bb.getShort(0);
                                nextIndex += BP_MANAGER_SIZE_OF_SFLOAT;
                            }
                            if ((measurementCharacteristicEvent.length >= nextIndex + BP_MANAGER_SIZE_OF_SFLOAT)) {
                                ByteBuffer bb = ByteBuffer.allocate(BP_MANAGER_SIZE_OF_SFLOAT);
                                bb.order(ByteOrder.LITTLE_ENDIAN);
                                bb.put(measurementCharacteristicEvent, nextIndex, BP_MANAGER_SIZE_OF_SFLOAT);
                                meanArterialPressure = bb.getShort(0);
                                nextIndex += BP_MANAGER_SIZE_OF_SFLOAT;
                            }
                            if ((measurementCharacteristicEvent.length >= nextIndex + BP_MANAGER_SIZE_OF_FLOAT)) {
                                // Widening through an 8-byte buffer makes the timestamp unsigned:
                                // bytes 0xFF 0xFF 0xFF 0xFF give 4294967295 rather than -1.
                                ByteBuffer bb = ByteBuffer.allocate(BP_MANAGER_SIZE_OF_DDWORD);
                                bb.order(ByteOrder.LITTLE_ENDIAN);
                                bb.put(measurementCharacteristicEvent, nextIndex, BP_MANAGER_SIZE_OF_FLOAT);
                                bb.putInt(BP_MANAGER_SIZE_OF_FLOAT, 0); // Because the timestmp is a
                                // 64-bit but is only 32
                                // significant bits
                                timeStamp = bb.getLong(0);
                                nextIndex += BP_MANAGER_SIZE_OF_FLOAT;
                            }
                            if ((measurementCharacteristicEvent.length >= nextIndex + BP_MANAGER_SIZE_OF_WORD)) {
                                ByteBuffer bb = ByteBuffer.allocate(BP_MANAGER_SIZE_OF_WORD);
                                bb.order(ByteOrder.LITTLE_ENDIAN);
                                bb.put(measurementCharacteristicEvent, nextIndex, BP_MANAGER_SIZE_OF_WORD);
                                // The pulse rate is read as a 16-bit little-endian word, and the
                                // user number as the single byte after it.
                                pulseRate = bb.getShort(0);
                                nextIndex += BP_MANAGER_SIZE_OF_WORD;
                            }
                            if ((measurementCharacteristicEvent.length > nextIndex)) {
                                userNumber = measurementCharacteristicEvent[nextIndex];
                                nextIndex += BP_MANAGER_SIZE_OF_BYTE;
                            }

                            try {
                                // Values reach the listener exactly as parsed, with the flags byte
                                // unchanged; a JSONException from the listener is printed and not
                                // rethrown.
                                bpManagerCallbacks.didReceiveMeasurement(
                                        _bpMonitor, measurementCharacteristicFlags, systolic, diastolic,
                                        meanArterialPressure, timeStamp, pulseRate,
                                        userNumber, measurementStatus);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
        }

        // Handles download writes from the current monitor. During pairing, completions of the
        // broadcast ID and result commands hand back a credit; on reconnect, the result completion
        // also finishes the connection. Once connected, every completion hands back the credit and
        // reports the UTC, user name or enable-disconnect outcome. A failed status during setup
        // ends the connection with BP_MANAGER_ERROR_INVALID_DOWNLOAD_RESULT_RESPONSE.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] dataBuffer;

            if ((_bpMonitor != null) && (gatt.getDevice().getAddress().equals(_bpMonitor.bpmPeripheral.getAddress()))) {
                if (characteristic.getUuid().equals(BP_MANAGER_BP_MONITOR_DOWNLOAD_CHARACTERISTIC)) {
                    if (managerState == ManagerState.msConnectingForPairing) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // The value's first byte is the command type processWriteQueue set on
                            // the characteristic; with only one write in flight, it identifies
                            // which command just finished.
                            dataBuffer = characteristic.getValue();
                            if ((dataBuffer != null) && (dataBuffer.length > 0) && ((dataBuffer[0] == BP_MANAGER_DOWNLOAD_CHARACTERISTIC_BROADCAST_ID_COMMAND) || (dataBuffer[0] == BP_MANAGER_DOWNLOAD_CHARACTERISTIC_RESULT_COMMAND))) {
                                ++writeCredits;
                                processWriteQueue(gatt);
                            }
                        } else {
                            BPMonitor failedBPMonitor = _bpMonitor;
                            _bpMonitor.bluetoothGatt = null;
                            _bpMonitor = null;
                            managerState = ManagerState.msIdle;
                            gatt.disconnect();
                            bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, BP_MANAGER_ERROR_INVALID_DOWNLOAD_RESULT_RESPONSE);
                        }
                    } else if (managerState == ManagerState.msConnecting) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            dataBuffer = characteristic.getValue();
                            if ((dataBuffer != null) && (dataBuffer.length > 0) && (dataBuffer[0] == BP_MANAGER_DOWNLOAD_CHARACTERISTIC_RESULT_COMMAND)) {
                                ++writeCredits;
                                processWriteQueue(gatt);
                                // The credit is handed back and the queue drained before the state
                                // changes; only then is the monitor marked connected and reported.
                                managerState = ManagerState.msConnected;
                                _bpMonitor.isConnected = true;
                                try {
                                    bpManagerCallbacks.didConnectMonitor(_bpMonitor);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            BPMonitor failedBPMonitor = _bpMonitor;
                            _bpMonitor.bluetoothGatt = null;
                            _bpMonitor = null;
                            managerState = ManagerState.msIdle;
                            gatt.disconnect();
                            bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, BP_MANAGER_ERROR_INVALID_DOWNLOAD_RESULT_RESPONSE);
                        }
                    } else if (managerState == ManagerState.msConnected) {
                        dataBuffer = characteristic.getValue();
                        if ((dataBuffer != null) && (dataBuffer.length > 0)) {
                            // The credit comes back whatever the status, so a failed command does
                            // not block later ones. The status only chooses between 0 and
                            // BP_MANAGER_ERROR_UNKNOWN for the listener, and a command type with
                            // no case hands back the credit without reporting.
                            ++writeCredits;
                            processWriteQueue(gatt);
                            switch (dataBuffer[0]) {
                                case BP_MANAGER_DOWNLOAD_CHARACTERISTIC_UTC_COMMAND:
                                    if (status == BluetoothGatt.GATT_SUCCESS) {
                                        bpManagerCallbacks.didSetTime(_bpMonitor, 0);
                                    } else {
                                        bpManagerCallbacks.didSetTime(_bpMonitor, BP_MANAGER_ERROR_UNKNOWN);
                                    }
                                    break;
                                case BP_MANAGER_DOWNLOAD_CHARACTERISTIC_USER_NAME_COMMAND:
                                    if (status == BluetoothGatt.GATT_SUCCESS) {
                                        bpManagerCallbacks.didSetUserName(_bpMonitor, 0);
                                    } else {
                                        bpManagerCallbacks.didSetUserName(_bpMonitor, BP_MANAGER_ERROR_UNKNOWN);
                                    }
                                    break;
                                case BP_MANAGER_DOWNLOAD_CHARACTERISTIC_ENABLE_DISCONNECT_COMMAND:
                                    if (status == BluetoothGatt.GATT_SUCCESS) {
                                        bpManagerCallbacks.didEnableDisconnect(_bpMonitor, 0);
                                    } else {
                                        bpManagerCallbacks.didEnableDisconnect(_bpMonitor, BP_MANAGER_ERROR_UNKNOWN);
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        }

        // The completed measurement descriptor hands back the credit and immediately queues the
        // upload descriptor, so indications are enabled in that fixed order. The upload completion
        // only hands back the credit and drains the queue. A failed descriptor write ends the
        // connection with BP_MANAGER_ERROR_UNKNOWN.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if ((_bpMonitor != null) && (gatt.getDevice().getAddress().equals(_bpMonitor.bpmPeripheral.getAddress()))) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if ((descriptor.getCharacteristic().getUuid().equals(BP_MANAGER_BP_MONITOR_MEASUREMENT_CHARACTERISTIC))) {
                        ++writeCredits;
                        setIndicationForCharacteristic(gatt, _bpMonitor.uploadCharacteristic, true);
                    } else if ((descriptor.getCharacteristic().getUuid().equals(BP_MANAGER_BP_MONITOR_UPLOAD_CHARACTERISTIC))) {
                        ++writeCredits;
                        processWriteQueue(gatt);
                    }
                } else {
                    BPMonitor failedBPMonitor = _bpMonitor;
                    _bpMonitor.bluetoothGatt = null;
                    _bpMonitor = null;
                    managerState = ManagerState.msIdle;
                    gatt.disconnect();
                    bpManagerCallbacks.didFailToConnectMonitor(failedBPMonitor, BP_MANAGER_ERROR_UNKNOWN);
                }
            }
        }
    };

    // Connects to a BP Monitor
    public int connectToBloodPressureMonitor(final BPMonitor bpMonitor) {
        // Accepts a monitor only when initialized, with a non-null peripheral, not already
        // connected and while the manager is idle, so one monitor is handled at a time. It returns
        // 0 once the connection attempt is started; the outcome arrives later through
        // didConnectMonitor or didFailToConnectMonitor.
        int result;
        if (initialized) {
            if ((bpMonitor != null) && (bpMonitor.bpmPeripheral != null)) {
                if (!bpMonitor.getIsConnected()) {
                    if (managerState == ManagerState.msIdle) {
                        result = 0;
                        managerState = ManagerState.msWaitingConnect;
                        _bpMonitor = bpMonitor;

                        // If the broadcast ID is not set, then that is an
                        // indication that the BP Monitor has never been connected
                        if (_bpMonitor.broadcastID == 0) {
                            // Clearing the strings and password makes the pairing path collect
                            // them afresh; the user name check in onCharacteristicChanged depends
                            // on both names starting null.
                            _bpMonitor.manufacture = null;
                            _bpMonitor.serialNumber = null;
                            _bpMonitor.hardwareVersion = null;
                            _bpMonitor.softwareVersion = null;
                            _bpMonitor.firmwareVersion = null;
                            _bpMonitor.userNumber1UserName = null;
                            _bpMonitor.userNumber2UserName = null;
                            _bpMonitor.password = 0;
                        }

                        // Characteristic objects belong to one gatt session, so they are always
                        // cleared here and looked up again in onServicesDiscovered.
                        _bpMonitor.manufactureCharacteristic = null;
                        _bpMonitor.serialNumberCharacteristic = null;
                        _bpMonitor.hardwareVersionCharacteristic = null;
                        _bpMonitor.softwareVersionCharacteristic = null;
                        _bpMonitor.firmwareVersionCharacteristic = null;
                        _bpMonitor.measurementCharacteristic = null;
                        _bpMonitor.downloadCharacteristic = null;
                        _bpMonitor.uploadCharacteristic = null;

                        // Entries and credits left from an earlier session are discarded, so the
                        // new session starts with one free credit.
                        writeQueue.clear();
                        writeCredits = BP_MANAGER_INITIAL_WRITE_CREDIT_VALUE;
                        // autoConnect is false, so the platform makes a direct connection attempt.
                        // The result comes back in onConnectionStateChange, which checks for the
                        // msWaitingConnect state set above.
                        _bpMonitor.bluetoothGatt = bpMonitor.bpmPeripheral.connectGatt(parentActivity, false, bluetoothGattCallback);
                    } else {
                        result = BP_MANAGER_ERROR_ALREADY_CONNECTING;
                    }
                } else {
                    result = BP_MANAGER_ERROR_ALREADY_CONNECTED;
                }
            } else {
                result = BP_MANAGER_ERROR_INVALID_PARAMETER;
            }
        } else {
            result = BP_MANAGER_ERROR_NOT_INITIALIZED;
        }
        return result;
    }

    // Cancels trying to connect to a BP Monitor
    public void cancelConnectToBloodPressureMonitor() {
        BPMonitor disconnectedBPMonitor;

        // Cancels from any non-idle state, msConnected included. The state is reset before
        // disconnect, so while the manager stays idle, the STATE_DISCONNECTED event that follows
        // only closes the gatt. Neither didFailToConnectMonitor nor didDisconnectMonitor is sent
        // for the cancelled monitor.
        if (managerState != ManagerState.msIdle) {
            disconnectedBPMonitor = _bpMonitor;
            if (disconnectedBPMonitor != null) {
                // Keep the gatt before it is cleared so it can still be disconnected
                BluetoothGatt disconnectedGatt = disconnectedBPMonitor.bluetoothGatt;
                managerState = ManagerState.msIdle;
                _bpMonitor.isConnected = false;
                _bpMonitor.bluetoothGatt = null;
                _bpMonitor = null;
                if (disconnectedGatt != null) {
                    disconnectedGatt.disconnect();
                }
            }
        }
    }

    /**
     * Accepts user numbers 0 through 8 and a non-null name, and only when connected. Example:
     * "Ann" for user 1 builds 1, 'A', 'n', 'n' and 13 spaces, 17 bytes, sent after the command
     * byte as an 18-byte write. Names longer than 16 bytes are cut at 16 bytes. A return of 0
     * means the command was queued; the device's answer arrives in didSetUserName.
     */
    public int setUserName(String theUserName, byte theUserNumber) {
        int result = BP_MANAGER_ERROR_UNKNOWN;
        byte[] data1DByteArray = new byte[BP_MANAGER_MAXIMUM_USER_NAME_LENGTH + BP_MANAGER_SIZE_OF_BYTE];
        if ((theUserNumber >= 0) && ((theUserNumber <= 8) && (theUserName != null))) {
            if (managerState == ManagerState.msConnected) {
                result = 0;
                Arrays.fill(data1DByteArray, (byte) ' ');
                data1DByteArray[0] = theUserNumber;
                byte[] uTF8UserName = theUserName.getBytes();
                int lengthOfUTF8UserName = uTF8UserName.length;
                if (lengthOfUTF8UserName > BP_MANAGER_MAXIMUM_USER_NAME_LENGTH) {
                    lengthOfUTF8UserName = BP_MANAGER_MAXIMUM_USER_NAME_LENGTH;
                }

                System.arraycopy(uTF8UserName, 0, data1DByteArray, BP_MANAGER_SIZE_OF_BYTE, lengthOfUTF8UserName);
                writeDownloadCharacteristicCommand(BP_MANAGER_DOWNLOAD_CHARACTERISTIC_USER_NAME_COMMAND, data1DByteArray.length, data1DByteArray);
            } else {
                result = BP_MANAGER_ERROR_NOT_CONNECTED;
            }
        } else {
            result = BP_MANAGER_ERROR_INVALID_PARAMETER;
        }
        return result;
    }

    /**
     * Sends the value as a 4-byte little-endian command, so 0x01020304 becomes the write 2, 0x04,
     * 0x03, 0x02, 0x01. A return of 0 means it was queued; the outcome arrives in didSetTime.
     */
    public int setTime(int theTimeInUTC) {
        int result = BP_MANAGER_ERROR_UNKNOWN;
        byte[] uTCDataBuffer;
        if (managerState == ManagerState.msConnected) {
            ByteBuffer bb = ByteBuffer.allocate(BP_MANAGER_SIZE_OF_DWORD);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(theTimeInUTC);
            uTCDataBuffer = bb.array();

            result = 0;
            writeDownloadCharacteristicCommand(BP_MANAGER_DOWNLOAD_CHARACTERISTIC_UTC_COMMAND, uTCDataBuffer.length, uTCDataBuffer);
        } else {
            result = BP_MANAGER_ERROR_NOT_CONNECTED;
        }
        return result;
    }

    /**
     * Sends the enable-disconnect command with no data, a single-byte write; the outcome is
     * reported through didEnableDisconnect.
     */
    public int enableDisconnect() {
        int result = BP_MANAGER_ERROR_UNKNOWN;
        if (managerState == ManagerState.msConnected) {
            result = 0;
            writeDownloadCharacteristicCommand(BP_MANAGER_DOWNLOAD_CHARACTERISTIC_ENABLE_DISCONNECT_COMMAND, 0, null);
        } else {
            result = BP_MANAGER_ERROR_NOT_CONNECTED;
        }
        return result;
    }

    /**
     * Linear search by equals that returns false for an empty array. The uuid argument must be
     * non-null, which the scan callback checks before calling.
     */
    private final boolean checkIfUuidInUuidArray(UUID[] uuids, UUID uuid) {
        boolean found = false;
        for (int i = 0; i < uuids.length; i++) {
            if (uuid.equals(uuids[i])) {
                found = true;
                break;
            }
        }
        return found;
    }
}
