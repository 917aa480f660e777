package com.quadero.bluegattcall;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Forwards each overridden GATT callback unchanged to the delegate; callbacks not overridden keep
 * the empty base implementations.
 */
public class MyBluetoothGattCallback extends BluetoothGattCallback
{
    // Define variables to capture information
    private static final String TAG = "MyBluetoothGattCallback";
    private MyBluetoothGattCallbackDelegate mDelegate;

    // Constructor to setup all variables
    public MyBluetoothGattCallback(MyBluetoothGattCallbackDelegate delegate) {
        // Not checked for null; a null delegate throws on the first callback.
        mDelegate = delegate;
    }

    /**
     * Both overloads are forwarded because newer platform levels pass the value directly while
     * older ones only pass the characteristic.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        mDelegate.onCharacteristicChanged(gatt, characteristic, value);
    }

	@Override	
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
	    mDelegate.onCharacteristicChanged(gatt, characteristic);
	}

	@Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		mDelegate.onCharacteristicWrite(gatt, characteristic, status);
    }

	@Override	
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		mDelegate.onConnectionStateChange(gatt, status, newState);
	}

	@Override	
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		mDelegate.onServicesDiscovered(gatt, status);
	}	

	@Override	
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		mDelegate.onCharacteristicRead(gatt, characteristic, status);
	}

	/**
	 * Value-carrying counterpart of the read callback above, forwarded for the same reason as the
	 * changed overloads.
	 */
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
		mDelegate.onCharacteristicRead(gatt, characteristic, value, status);
	}
}
