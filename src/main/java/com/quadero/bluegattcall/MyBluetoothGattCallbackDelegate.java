package com.quadero.bluegattcall;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Receives every callback MyBluetoothGattCallback forwards, on the thread that delivered it.
 * Implementations must handle both overloads of read and changed.
 */
public interface MyBluetoothGattCallbackDelegate {
	void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
	void onServicesDiscovered(BluetoothGatt gatt, int status);

	void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
	void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status);

	void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

	void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value);
	void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
