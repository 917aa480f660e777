package com.quadero.bluegattcall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyBluetoothGattCallbackTest {
  @Test
  public void gattCallbacksReachTheDelegateUnchanged() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    List<String> seen = new ArrayList<>();
    MyBluetoothGattCallbackDelegate delegate = (MyBluetoothGattCallbackDelegate)
        Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {MyBluetoothGattCallbackDelegate.class}, (proxy, method, args) -> {
              seen.add(method.getName() + Arrays.asList(args));
              return null;
            });
    BluetoothDevice device = app.getSystemService(BluetoothManager.class).getAdapter()
        .getRemoteDevice("00:11:22:AA:BB:CC");
    BluetoothGatt gatt = device.connectGatt(app, false, new MyBluetoothGattCallback(delegate));
    BluetoothGattService service =
        new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
        UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_READ
            | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
    service.addCharacteristic(characteristic);
    shadowOf(gatt).addDiscoverableService(service);
    byte[] value = {4, 2};

    // Robolectric's Bluetooth shadows deliver connection, discovery, write and (SDK 35) the
    // value-carrying read.
    gatt.connect();
    gatt.discoverServices();
    gatt.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    shadowOf(gatt).readIncomingCharacteristic(characteristic);
    // Notifications and the older platforms' plain read have no shadow path: the test plays them.
    BluetoothGattCallback stack = shadowOf(gatt).getGattCallback();
    stack.onCharacteristicRead(gatt, characteristic, 5);
    stack.onCharacteristicChanged(gatt, characteristic, value);
    stack.onCharacteristicChanged(gatt, characteristic);

    assertEquals(List.of("onConnectionStateChange" + List.of(gatt, 0, 2),
        "onServicesDiscovered" + List.of(gatt, 0),
        "onCharacteristicWrite" + List.of(gatt, characteristic, 0),
        "onCharacteristicRead" + List.of(gatt, characteristic, value, 0),
        "onCharacteristicRead" + List.of(gatt, characteristic, 5),
        "onCharacteristicChanged" + List.of(gatt, characteristic, value),
        "onCharacteristicChanged" + List.of(gatt, characteristic)), seen);
  }
}
