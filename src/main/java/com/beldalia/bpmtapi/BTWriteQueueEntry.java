/*
 * Holds one pending Bluetooth GATT write, tagged by writeQueueEntryType as a descriptor or
 * characteristic write, with its characteristic, an enable flag and a data buffer.
 */
package com.beldalia.bpmtapi;

import android.bluetooth.BluetoothGattCharacteristic;

public class BTWriteQueueEntry {
	public enum WriteQueueEntryType{ wqtWriteDescriptor, wqtWriteCharacteristic }; 
	protected BluetoothGattCharacteristic characteristic = null; 
	protected boolean enable; 
	protected byte[] dataBuffer = null; 
	protected WriteQueueEntryType writeQueueEntryType; 
}
