/*
 * Holds what is known about one blood pressure monitor: its Bluetooth device, a connection flag,
 * the GATT link and characteristics, device information strings, pairing values (password,
 * broadcast ID), two user names and the service UUID. Most fields are public or protected, so code
 * in this package and callers fill them directly, and the getters only read them back. The plugin
 * builds one by hand from stored pairing values: it sets bpmPeripheral, broadcastID and password,
 * and copies the service UUID from a discovered monitor before asking the manager to connect.
 */
package com.beldalia.bpmtapi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/*!
*  BPMonitor stores the values received from initialization of a Blood Pressure Meter (BPM) in the scan result.
*/

public class BPMonitor {
	
	/**
	 * Null until a device is assigned, so getBpmPeripheral() can return null on a fresh instance.
	 */
	public BluetoothDevice bpmPeripheral = null;
	
	public boolean isConnected = false;
	
	/**
	 * The characteristic fields stay null until set from outside this class.
	 */
	protected BluetoothGattCharacteristic downloadCharacteristic;
	protected BluetoothGattCharacteristic uploadCharacteristic;
	protected BluetoothGattCharacteristic measurementCharacteristic;
	protected BluetoothGattCharacteristic serialNumberCharacteristic;
	protected BluetoothGattCharacteristic firmwareVersionCharacteristic;
	protected BluetoothGattCharacteristic hardwareVersionCharacteristic;
	protected BluetoothGattCharacteristic softwareVersionCharacteristic;
	protected BluetoothGattCharacteristic manufactureCharacteristic;

	protected BluetoothGatt bluetoothGatt = null;
	
	// Getters
	public BluetoothDevice getBpmPeripheral(){ return bpmPeripheral; }
	public boolean getIsConnected() { return isConnected; }
	public String getManufacture() { return manufacture; }
	public String getSerialNumber() { return serialNumber; }
	public String getHardwareVersion() { return hardwareVersion; }
	public String getSoftwareVersion() { return softwareVersion; }
	public String getFirmwareVersion() { return firmwareVersion; }
	public UUID getServiceUUID() { return _serviceUUID; }

	// setters
	public void setServiceUUID(UUID u){
		_serviceUUID = u;
	}
	public void clearServiceUUID(){ _serviceUUID = null; }
	protected String manufacture = null;
	protected String serialNumber = null;
	protected String hardwareVersion = null;
	protected String softwareVersion = null;
	protected String firmwareVersion = null;
	
	/**
	 * Both default to 0; clearBroadcastID() puts broadcastID back to 0.
	 */
	public int password = 0;
	public int broadcastID = 0;
	
	protected String userNumber1UserName = null;
	protected String userNumber2UserName = null;
	/**
	 * Private, unlike the other fields, so it changes only through setServiceUUID and
	 * clearServiceUUID.
	 */
	private UUID _serviceUUID;

	public int getPassword() { return password;	}
	public void clearBroadcastID() {
		broadcastID = 0;
	}
	public int getBroadcastID(){ return broadcastID; }
	public String getUserNumber1UserName() { return userNumber1UserName; }
	public String getUserNumber2UserName() { return userNumber2UserName; }
}
