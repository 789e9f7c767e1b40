/*
 * Runs as a bound Android service that connects to one Bluetooth LE device by address and turns
 * the packets it reports into broadcasts of button states, axis values and a status text. The
 * order of calls is `initialize`, then `connect`, then the callback's `onConnectionStateChange`,
 * which starts service discovery; `onServicesDiscovered` then enables notifications and queues a
 * vibration request. Incoming notifications and polled reads both go through
 * `dispatchCharacteristic`, which drops repeats, and then `parsePacket`, which broadcasts the
 * result. Shared mutable state includes `bluetoothGatt`, which `disconnect` and `close` set to
 * null, the `isRunning` flag that gates read polling, and a queue that feeds a background thread
 * sending vibration writes.
 */
package com.xj.gamesir.sdk.bluetooth.ble;

import android.annotation.SuppressLint;
import android.app.Service;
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
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.Constants;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
@SuppressLint("NewApi")
public class BluetoothBLeService extends Service {
	
	private static final String TAG = BluetoothBLeService.class.getSimpleName();
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Address passed to the last `connectGatt` call; the callback uses it to look up the device
	 * name for its broadcasts, and `connect` compares it to decide whether the existing client can
	 * be reused.
	 */
	private String bluetoothDeviceAddress;
	/**
	 * Current GATT client, or null before `connect` and after `disconnect` or `close`; most
	 * methods below return early when it is null, but `writeCharactertisticData` dereferences it
	 * directly.
	 */
	private BluetoothGatt bluetoothGatt;

	/**
	 * Code derived from the hat value in the last input packet; its four low bits drive
	 * `keyStates[10]` to `keyStates[13]`.
	 */
	public int hatchange;
	/**
	 * Set during service discovery to the characteristic whose UUID matches the encode-control
	 * UUID; it stays null if the device lacks it, and the vibration write then only logs an error.
	 */
	private BluetoothGattCharacteristic encodeControlCharacteristic = null;
	
	/**
	 * Axis slots filled by `parsePacket`: 0 to 3 for the sticks, 4 and 5 for the triggers (clamped
	 * to 0..1), and 6 and 7 for the hat as x and y in {-1, 0, 1}.
	 */
	float[] axisValues = new float[8];
	
	/* 无效标志  */
	private static final boolean FLAG_DISABLED = false;
	private static final boolean FLAG_UNUSED = false;
	/* 有效标志  */
	private static final boolean FLAG_ENABLED = true;
	/* 模式-->加密模式*/
	private static boolean isEncodeMode = false;
    
	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED  = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";


	public final static UUID GAMESIR_BLE_SERVICE_UUID = UUID.fromString(SampleGattAttributes.GAMESIR_BLE_SERVICE_UUID_STR);
	public final static UUID GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID = UUID.fromString(SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR);
	
	/**
	 * Pressed (1) or released (0) state of each button, for indices 0 to 16; the array is
	 * rewritten in place and broadcast on every input packet.
	 */
	int[] keyStates = new int[17];
	/**
	 * Gates the read loop in `onCharacteristicRead`: `stopRead` clears it, and `startRead` and
	 * every `readCharacteristic` call set it again.
	 */
	private boolean isRunning = true;

	/* 蓝牙连接状态-->未连接  */
	private static final int STATE_DISCONNECTED = 0;
	/* 蓝牙连接状态-->连接中  */
    private static final int STATE_CONNECTING = 1;
    /* 蓝牙连接状态-->已连接  */
    private static final int STATE_CONNECTED = 2;
    /* 蓝牙连接状态  */
    private int connectionState = STATE_DISCONNECTED;

    /**
     * Work queue for the alert thread: a positive value asks for one vibration, and a non-positive
     * value (`close` puts -1) ends the thread; the queue is unbounded, so `put` does not block.
     */
    private BlockingQueue<Integer> alertQueue   = new LinkedBlockingQueue<Integer>();
    /**
     * Created and started only by `initialize`, and joined and cleared by `close`.
     */
    private Thread alertThread = null;
    
	// Implements callback methods for GATT events that the app cares about.  For example,
	// connection change and services discovered.
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
	    /**
	     *
	     * "      status  = 0   newState= 2    连接成功!
	     * "      status  = 0   newState= 0    断链了!!
	     */
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Success plus the CONNECTED state starts service discovery; a DISCONNECTED state, or
			// any non-success status, broadcasts the disconnect and then releases the client.
			LogUtil.d(GamesirUtil.LOGTAG, "--1111---onConnectionStateChange  status = "+status+" newState="+newState );
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					connectionState = STATE_CONNECTED;
					// 连接成功后，马上停止扫描设备。
	    			BluetoothInstance.getInstance().scanLeDevice(getApplicationContext(), false);
					final Intent intent = new Intent("ACTION_BLE_CONNECTED");
					intent.putExtra("BLE_DEVICE_NAME", bluetoothAdapter.getRemoteDevice(bluetoothDeviceAddress).getName());
    				sendBroadcast(intent);
    				
					// Attempts to discover services after successful connection.
					bluetoothGatt.discoverServices();
					// The device address string is converted to six raw bytes by `BtaddrToHex`
					// before it is handed to `Gamesir.setBTMac`.
					Gamesir.setBTMac(BtaddrToHex(bluetoothAdapter.getRemoteDevice(bluetoothDeviceAddress).getAddress()));
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					connectionState = STATE_DISCONNECTED;

                    // The device name must be read before `disconnect()`, which only nulls
                    // `bluetoothGatt` and does not clear `bluetoothDeviceAddress`, so the lookup
                    // still works here.
                    final Intent intent = new Intent("ACTION_BLE_DISCONNECTED");
                    intent.putExtra("BLE_DEVICE_NAME", bluetoothAdapter.getRemoteDevice(bluetoothDeviceAddress).getName());
                    sendBroadcast(intent);
					// `disconnect()` drops the field reference, and `gatt.close()` then releases
					// the client that this callback was given.
					disconnect();
					
					gatt.close();
				}
			} 
			else {
				// A failed status is treated like a disconnect, whatever `newState` reports.
				LogUtil.d(GamesirUtil.LOGTAG, "onConnectionStateChange received: " + status);
				connectionState = STATE_DISCONNECTED;

                final Intent intent = new Intent("ACTION_BLE_DISCONNECTED");
                intent.putExtra("BLE_DEVICE_NAME", bluetoothAdapter.getRemoteDevice(bluetoothDeviceAddress).getName());
                sendBroadcast(intent);
				disconnect();

				gatt.close();
			}
		}

		// Enables notifications on the input characteristics, then queues one alert; the alert
		// thread answers it with a vibration write once it pauses and stops the read loop.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		    LogUtil.d(GamesirUtil.LOGTAG, "--2222---onServicesDiscovered  status = "+status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
			    if (isEncodeMode) {
			        handleDiscoveredServices(getSupportedGattServices(), true);
			    } else {
			        handleDiscoveredServices(getSupportedGattServices(), false);
			    }
			    Alert();
			} else {
				System.out.println("onServicesDiscovered received: " + status);
			}

		}

		// Notifications take the same parse path as polled reads, including the duplicate filter
		// in `dispatchCharacteristic`.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		    LogUtil.d(GamesirUtil.LOGTAG, "--4444---onCharacteristicChanged  status ");
		    dispatchCharacteristic("KEY_CODE_FROM_SERVICE_SDK", characteristic);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// When characteristic is read, dispatch the parser to retrieve and interpret the resultant value.
			if (status == BluetoothGatt.GATT_SUCCESS) {
			    // The hex dump is built only when debug logging is on.
			    if(LogUtil.isDebug) {
			        StringBuilder sb = new StringBuilder();
    			    for(byte b : characteristic.getValue()) {
    			        sb.append(String.format("%02x ", b & 0xff));
    			    }
			    }

                // Only the two input characteristics are parsed; reads of other characteristics,
                // such as the control or device-info ones, are taken by the callback and dropped.
                if(SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR.equals(characteristic.getUuid().toString())
                        || SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_ENCODE_HANDLE_UUID_STR.equals(characteristic.getUuid().toString())) {
                    // 解析数据
        			dispatchCharacteristic("KEY_CODE_FROM_SERVICE_SDK", characteristic);

                    // 循环读取数据
        			if( isRunning) {
        			    // Re-reading from inside the callback turns a single read into continuous
        			    // polling, which lasts until `stopRead` clears `isRunning`.
        			    readCharacteristic(characteristic);
        			}

                }
			}
		}
		

		// After a write to an input characteristic, reads the control characteristic (plain or
		// encoded, chosen by `isEncodeMode`) and then the device-info characteristic; after a
		// write to any other characteristic, reads that same characteristic back.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			LogUtil.i(GamesirUtil.LOGTAG, "--5555---onCharacteristicWrite  characteristic uuid = " + SampleGattAttributes.lookup(characteristic.getUuid().toString(), " unkonw"));
			
			if(SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR.equals(characteristic.getUuid().toString()) 
					|| SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_ENCODE_HANDLE_UUID_STR.equals(characteristic.getUuid().toString())) {
				if(!isEncodeMode) {
					// `getService` is called with no null check, so this relies on the service
					// UUID being present on the device.
					BluetoothGattCharacteristic  controlCharacteristic = gatt.getService(UUID.fromString(SampleGattAttributes.GAMESIR_BLE_SERVICE_UUID_STR)).getCharacteristic(UUID.fromString(SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_CONTROL_UUID_STR));
					readCharacteristic(controlCharacteristic);
				} else {
					LogUtil.d(GamesirUtil.LOGTAG, "start read encode characteristic");
					BluetoothGattCharacteristic  controlCharacteristic = gatt.getService(UUID.fromString(SampleGattAttributes.GAMESIR_BLE_SERVICE_UUID_STR)).getCharacteristic(UUID.fromString(SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_ENCODE_CONTROL_UUID_STR));
					readCharacteristic(controlCharacteristic);
				}

				BluetoothGattCharacteristic  deviceInfoCharacteristic = gatt.getService(UUID.fromString(SampleGattAttributes.GAMESIR_BLE_SERVICE_UUID_STR)).getCharacteristic(UUID.fromString(SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_DEVICEINFO_UUID_STR));
				readCharacteristic(deviceInfoCharacteristic);
			} else {
				// This path also handles writes to the encode-control characteristic, which come
				// from service discovery and from `vibrate`.
				readCharacteristic(characteristic);
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
		    // The descriptor, RSSI and reliable-write callbacks only log and then defer to the
		    // base class.
		    LogUtil.d(GamesirUtil.LOGTAG, "--8888---onDescriptorRead  status = "+status);
			super.onDescriptorRead(gatt, descriptor, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
		    LogUtil.d(GamesirUtil.LOGTAG, "--9999---onDescriptorWrite  status = "+status);
			super.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		    LogUtil.d(GamesirUtil.LOGTAG, "--6666---onReadRemoteRssi  status = "+status);
			super.onReadRemoteRssi(gatt, rssi, status);
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
			LogUtil.i(GamesirUtil.LOGTAG, "--7777---onReliableWriteCompleted  status = "+status);
		}

	};
	




	/**
	 * Gives in-process clients that bind to the service direct access to this instance.
	 */
	public class LocalBinder extends Binder {
		public BluetoothBLeService getService() {
			return BluetoothBLeService.this;
		}
	}
	
	private String deviceName = "";
	private final IBinder binder = new LocalBinder();
	
	/**
	 * Maps a raw byte in the range 0..255 to about -1..1, centred on 128, with snapping at both
	 * ends and a dead zone in the middle.
	 */
	private float scaleAxis(int val)
	{
	    // Worked values: 0 gives -1.0, 64 gives -0.5, 128 gives 0, 192 gives 0.5, and 255 gives
	    // 0.9921875.
	    float tmpVal = (val-128.0f)/128.0f;
	    
	    // Values beyond ±0.98 snap to full scale: 255 gives 1.0, and 2 (which scales to -0.984375)
	    // gives -1.0.
	    if(tmpVal < -0.98)
	    {
	        tmpVal = -1.0f;
	    }
	    if(tmpVal > 0.98)
	    {
	        tmpVal = 1.0f;
	    }
	    
	    // Dead zone: raw values 126 to 130 give a magnitude under 0.02 (130 gives 0.015625) and
	    // become 0, while 131 gives 0.0234375 and is kept.
	    if(tmpVal > -0.02 && tmpVal < 0.02)
	    {
	        tmpVal = 0;
	    }
	    return tmpVal;
	}
	
	
	/**
	 * The previous payload, compared with `Arrays.equals` so that an unchanged packet is not
	 * parsed or broadcast twice.
	 */
	private byte[] lastValue = null;
	private long lastStartTime = 0L;
	/**
	 * Time of the last `connect` attempt, in whole seconds, used for the two-second retry guard.
	 */
	private long lastConnectTime = 0L;
	
	@Override
	public IBinder onBind(Intent intent) {
	    LogUtil.d(GamesirUtil.LOGTAG, "onBind");
		return binder;
	}

	/**
	 * Closing on unbind ends the alert thread and releases the GATT client.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Release the GATT client once the service is no longer bound.
		close();
		return super.onUnbind(intent);
	}


	private void broadcastAction(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}
	

    
    /**
     * A null or empty value is ignored; otherwise the signed bytes are widened to ints, decoded
     * when needed, masked to 0..255 and passed to `parsePacket`.
     */
    private void dispatchCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
        byte values[] = characteristic.getValue();

		// 获取循环数据
		if( values != null && values.length > 0)
		{
			// A payload identical to the last one is dropped here, so repeated identical reports
			// produce no further broadcasts.
			if(!Arrays.equals(values, lastValue)) {
				lastValue = values;
			} else {
				return;
			}
			// Each byte is copied with its sign, so a byte of 0xA1 becomes -95 at this point.
			int[] valueInt = new int[values.length];
    		for (int i = 0; i < valueInt.length; i++) {
    			valueInt[i] = values[i];
    		}
    		// 加密数据张校验
			if(SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_ENCODE_HANDLE_UUID_STR.equals(characteristic.getUuid().toString()) 
					&& valueInt.length == 16){
				valueInt = Gamesir.decryJoyData(valueInt);
			}
			// Masking restores unsigned values, so -95 becomes 161 (0xA1), which the switch in
			// `parsePacket` compares against.
			for (int i = 0; i < valueInt.length; i++) {
				valueInt[i] &= 0xff;
			}
			parsePacket(valueInt);
		}
    }
    
    /**
     * The first value selects the packet type: 0xA1 is an input report and 0xC9 is a status
     * report; any other value is ignored and nothing is broadcast.
     */
    private void parsePacket(int[] data)
    {
        Intent intent = new Intent("KEY_CODE_FROM_SERVICE_SDK");
        
        // An input report reads indexes up to 10 and a status report reads indexes up to 19, so
        // shorter payloads are not expected here.
        switch (data[0]) {
            case 0xa1:
                // axis
                axisValues[0] = scaleAxis(data[2]);
                axisValues[1] = scaleAxis(data[3]);
                axisValues[2] = scaleAxis(data[4]);
                axisValues[3] = scaleAxis(data[5]);
                axisValues[4] = scaleAxis(data[6]);
                // The triggers use the same scaling, and any result under 0.002 is then forced to
                // 0, so raw values of 128 or less give 0; for example, 64 scales to -0.5 and
                // becomes 0, while 192 stays 0.5.
                if(axisValues[4] > 0.98)
                {
                    axisValues[4] = 1f;
                }
                if(axisValues[4] < 0.002)
                {
                    axisValues[4] = 0;
                }
                axisValues[5] = scaleAxis(data[7]);
                if(axisValues[5] > 0.98)
                {
                    axisValues[5] = 1f;
                }
                if(axisValues[5] < 0.002)
                {
                    axisValues[5] = 0;
                }
                // Byte 8 maps bits 0x01, 0x02, 0x08, 0x10, 0x40 and 0x80 to keys 0 to 5; bits 0x04
                // and 0x20 are not read.
                if ((data[8] & 0x01) == 1) {
                    if (keyStates[0] != 1)
                        keyStates[0] = 1;
                } else {
                    if (keyStates[0] != 0)
                        keyStates[0] = 0;
                }
                if ((data[8] & 0x02) == 0x02) {
                    if (keyStates[1] != 1)
                        keyStates[1] = 1;
                } else {
                    if (keyStates[1] != 0)
                        keyStates[1] = 0;
                }
                if ((data[8] & 0x08) == 0x08) {
                    if (keyStates[2] != 1)
                        keyStates[2] = 1;
                } else {
                    if (keyStates[2] != 0)
                        keyStates[2] = 0;
                }
                if ((data[8] & 0x10) == 0x10) {
                    if (keyStates[3] != 1)
                        keyStates[3] = 1;
                } else {
                    if (keyStates[3] != 0)
                        keyStates[3] = 0;
                }
                if ((data[8] & 0x40) == 0x40) {
                    if (keyStates[4] != 1)
                        keyStates[4] = 1;
                } else {
                    if (keyStates[4] != 0)
                        keyStates[4] = 0;
                }
                if ((data[8] & 0x80) == 0x80) {
                    if (keyStates[5] != 1)
                        keyStates[5] = 1;
                } else {
                    if (keyStates[5] != 0)
                        keyStates[5] = 0;
                }
                // Byte 9 maps 0x01 to key 6, 0x02 to 7, 0x04 to 8, 0x08 to 9, 0x20 to 14, 0x40 to
                // 15 and 0x10 to 16; bit 0x80 is not read.
                if ((data[9] & 0x01) == 0x01) {
                    if (keyStates[6] != 1)
                        keyStates[6] = 1;
                } else {
                    if (keyStates[6] != 0)
                        keyStates[6] = 0;
                }
                if ((data[9] & 0x02) == 0x02) {
                    if (keyStates[7] != 1)
                        keyStates[7] = 1;
                } else {
                    if (keyStates[7] != 0)
                        keyStates[7] = 0;
                }
                if ((data[9] & 0x10) == 0x10) {
                    if (keyStates[16] != 1)
                        keyStates[16] = 1;
                } else {
                    if (keyStates[16] != 0)
                        keyStates[16] = 0;
                }
                if ((data[9] & 0x04) == 0x04) {
                    if (keyStates[8] != 1)
                        keyStates[8] = 1;
                } else {
                    if (keyStates[8] != 0)
                        keyStates[8] = 0;
                }
                if ((data[9] & 0x08) == 0x08) {
                    if (keyStates[9] != 1)
                        keyStates[9] = 1;
                } else {
                    if (keyStates[9] != 0)
                        keyStates[9] = 0;
                }
                if ((data[9] & 0x20) == 0x20) {
                    if (keyStates[14] != 1)
                        keyStates[14] = 1;
                } else {
                    if (keyStates[14] != 0)
                        keyStates[14] = 0;
                }
                if ((data[9] & 0x40) == 0x40) {
                    if (keyStates[15] != 1)
                        keyStates[15] = 1;
                } else {
                    if (keyStates[15] != 0)
                        keyStates[15] = 0;
                }

                // hat switch in the low nibble of byte 10
                switch (data[10] & 0x0F) {
                    case 1:
                        hatchange = 1;
                        axisValues[6] = 0;
                        axisValues[7] = -1f;
                        break;
                    // Each hat value sets both the x/y axes and a `hatchange` code; for example,
                    // value 2 sets axes (1, -1) and code 9, binary 1001, which presses keys 10 and
                    // 13. Value 0, and 9 to 15, fall to the default and clear everything.
                    case 2:
                        hatchange = 9;
                        axisValues[6] = 1f;
                        axisValues[7] = -1f;
                        break;
                    case 3:
                        hatchange = 8;
                        axisValues[6] = 1f;
                        axisValues[7] = 0;
                        break;
                    case 4:
                        hatchange = 10;
                        axisValues[6] = 1f;
                        axisValues[7] = 1f;
                        break;
                    case 5:
                        hatchange = 2;
                        axisValues[6] = 0;
                        axisValues[7] = 1f;
                        break;
                    case 6:
                        hatchange = 6;
                        axisValues[6] = -1f;
                        axisValues[7] = 1f;
                        break;
                    case 7:
                        hatchange = 4;
                        axisValues[6] = -1f;
                        axisValues[7] = 0;
                        break;
                    case 8:
                        hatchange = 5;
                        axisValues[6] = -1f;
                        axisValues[7] = -1f;
                        break;
                    default:
                        hatchange = 0;
                        axisValues[6] = 0;
                        axisValues[7] = 0;
                        break;
                }

                // The low four bits of `hatchange` map to keys 10 to 13; for example, code 6
                // (binary 0110) sets keys 11 and 12 and clears keys 10 and 13.
                if ((hatchange & 0x01) == 0x01) {
                    if (keyStates[10] != 1)
                        keyStates[10] = 1;
                } else {
                    if (keyStates[10] != 0)
                        keyStates[10] = 0;
                }
                if ((hatchange & 0x02) == 0x02) {
                    if (keyStates[11] != 1)
                        keyStates[11] = 1;
                } else {
                    if (keyStates[11] != 0)
                        keyStates[11] = 0;
                }
                if ((hatchange & 4) == 4) {
                    if (keyStates[12] != 1)
                        keyStates[12] = 1;
                } else {
                    if (keyStates[12] != 0)
                        keyStates[12] = 0;
                }
                if ((hatchange & 8) == 8) {
                    if (keyStates[13] != 1)
                        keyStates[13] = 1;
                } else {
                    if (keyStates[13] != 0)
                        keyStates[13] = 0;
                }

                // Each input broadcast carries the full key array and axis array, not only the
                // values that changed.
                intent.putExtra("KEY_INDEX", 100);
                intent.putExtra("KEY_CODE", keyStates);
                intent.putExtra("KEY_3D", axisValues);

                sendBroadcast(intent);

                return;
            // The status report is not parsed into fields for receivers; the intent carries only a
            // readable text with a hex dump, the versions, a timestamp and a battery value.
            case 0xc9:
                // 电量
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("电量、版本原始数据:");
                for (int byteChar : data) {
                    stringBuilder.append(String.format("%02x ", byteChar & 0xFF));
                }
                stringBuilder.append("\n");

                stringBuilder.append("数据解析\n");

                // Each version is printed as high byte, a dot, then low byte, as decimal numbers;
                // for example, data[8] = 1 and data[7] = 2 give " 01.02".
                stringBuilder.append("硬件版本 =" + String.format(" %02d.%02d", data[8], data[7]));
                stringBuilder.append("\t");
                stringBuilder.append("蓝牙版本 =" + String.format(" %02d.%02d", data[10], data[9]));
                stringBuilder.append("\t");
                stringBuilder.append("软件版本 =" + String.format(" %02d.%02d", data[12], data[11]));
                stringBuilder.append("\n");

				// The year is little-endian across bytes 13 and 14: both are printed as two hex
				// digits with the high byte first, then parsed as hex, so data[14] = 0x01 and
				// data[13] = 0x02 give "0102", which is 258.
				String year = String.format("%02x", data[14]) + String.format("%02x", data[13]);
				Integer content = Integer.valueOf(year, 16);
				stringBuilder.append(content + "年");
                stringBuilder.append(String.format("%02d月", data[15]));
                stringBuilder.append(String.format("%02d日", data[16]));
                stringBuilder.append(String.format("%02d时", data[17]));
                stringBuilder.append(String.format("%02d分", data[18]));


                // The battery value is byte 19, printed in decimal.
                stringBuilder.append(String.format(" 电量:%02d", data[19]));
                intent.putExtra("KEY_CODE_FROM_SERVICE_STATE_DATA", stringBuilder.toString());
                sendBroadcast(intent);

                return;
            default:
                break;
        }

    }

	/**
	 * Notification is enabled on the handle and encoded handle characteristics under the gamesir
	 * service, and only the characteristic with the encode-control UUID is kept. When
	 * not in encoded mode, the fixed {0x07, 0x00} is written to it immediately. A null service
	 * list does nothing, and exceptions are only logged.
	 */
	private void handleDiscoveredServices(List<BluetoothGattService> services, boolean encodeMode) {
		// This is reached with a null list when no client exists.
		if (services == null)
			return;
		try {
			for (BluetoothGattService sampleGattService : services) {
				String serviceUUID = sampleGattService.getUuid().toString();
				if (SampleGattAttributes.GAMESIR_BLE_SERVICE_UUID_STR.equals(serviceUUID)) {
					List<BluetoothGattCharacteristic> gattCharacteristics = sampleGattService.getCharacteristics();
					for (BluetoothGattCharacteristic bleGattChar : gattCharacteristics) {
						if (SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR.equals(bleGattChar.getUuid().toString())
								|| SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_ENCODE_HANDLE_UUID_STR.equals(bleGattChar.getUuid().toString())) {
							setCharacteristicNotification(bleGattChar, true);
						}
						// The encode-control characteristic is kept whatever the mode; only
						// outside encoded mode is the two-byte value written to it.
						if (bleGattChar.getUuid().toString().equals(SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_ENCODE_CONTROL_UUID_STR)) {
							encodeControlCharacteristic = bleGattChar;
							if(!encodeMode) {

								byte[] data = { 0x07, 0x00 };
								LogUtil.d(GamesirUtil.LOGTAG, "write ChangeToEncodeCharacteristic");
								writeCharactertisticData(encodeControlCharacteristic, data);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs on the alert thread and blocks it for about 400 ms, plus the time spent in write
	 * retries.
	 */
	private void vibrate() {
		
	    try {		    
	        // The first pause delays the vibration after the event that queued it.
	        Thread.sleep(300);
	        // Stopping the read loop lets the pending read return without a new one being queued,
	        // and the 100 ms pause that follows gives it time to arrive before the write.
	        stopRead();
	        Thread.sleep(100);
			// Once this write completes, `onCharacteristicWrite` reads the same characteristic
			// back, and that read sets `isRunning` again.
			writeCharactertisticData(encodeControlCharacteristic, Constants.VIBRATION_DATA);
			
		} catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	
	/**
	 * Called after each successful service discovery; it only queues the request, and the
	 * vibration runs later on the alert thread.
	 */
	public void Alert() {
		try {
			alertQueue.put(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses two hex digits every three characters, for at most six octets; for example,
	 * "0A:FF:..." gives 10 and then (byte) 255, which is -1. A shorter string leaves the remaining
	 * bytes at 0.
	 */
	public byte[] BtaddrToHex(final String btaddr) {
		byte dev[] = new byte[6];
		int c = 0;
		int len = btaddr.length();
		// each octet is two hex digits followed by a separator
		for( int i = 0; i < len && c < 6; i += 3, c ++) {
			// Because the two one-character substrings are joined, this is just the two hex digits
			// at positions i and i+1.
			String tmp = btaddr.substring(i, i+1) + btaddr.substring(i+1, i+2);
			dev[c] = (byte)Integer.parseInt(tmp, 16);
		}
		return dev;
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure resources are
	 * released properly.
	 */
	public void close() {
	    LogUtil.d(GamesirUtil.LOGTAG, "----call close BluetoothBLService");

		    // Queueing -1 ends the alert thread's loop, and join waits until any running vibrate
		    // finishes before the GATT is closed. This runs even when no GATT is left.
		    if(null != alertThread) {
		        try {
                    alertQueue.put(-1);
                    alertThread.join();
                    
                    LogUtil.d(GamesirUtil.LOGTAG, "alert thread end!");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
		        alertThread = null;
		    }
		// The GATT client is closed only after the alert thread has been joined, so a vibration
		// write in progress still has a client to use.
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address The device address of the destination device.
	 *
	 * @return Return true if the connection is initiated successfully. The connection result
	 *         is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */

	public boolean connect(final String address) {

	    boolean result = false;
	    // Seconds, not milliseconds, so the guard below counts whole-second boundaries.
	    long curTime = System.currentTimeMillis()/1000;
	    // 如果正在连接中就不再发起连接请求
	    if(connectionState == STATE_CONNECTING) {
	        LogUtil.d(GamesirUtil.LOGTAG, "current is STATE_CONNECTING");
	        // While a connection is pending, a new attempt within 2 seconds is refused; for
	        // example, with `lastConnectTime` at 100, a call at 101 returns false and a call at
	        // 102 goes ahead.
	        if((curTime - lastConnectTime) < 2) {
	            return result;
	        }
	    }
	    
		if (bluetoothAdapter == null || address == null) {
			return result;
		}

		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
		    return result;
		}
		
		// The timestamp is updated only once the adapter, the address and the device have all been
		// checked.
		lastConnectTime = curTime;

		// Previously connected device.  Try to reconnect.
		if (bluetoothDeviceAddress != null && address.equals(bluetoothDeviceAddress)
			&& bluetoothGatt != null) {
		    // Reconnecting with the same client keeps its callback and cached state; the result is
		    // true only if `BluetoothGatt.connect()` accepts the request.
		    LogUtil.d(GamesirUtil.LOGTAG, "Trying to use an existing mBluetoothGatt for connection.");
			if (bluetoothGatt.connect()) {
				connectionState = STATE_CONNECTING;
				result = true;
			}
		} else {
		    
		    // A client for a different address is disconnected and closed before a new one is
		    // created, so only one client is ever held.
		    if(bluetoothGatt != null) {
		        bluetoothGatt.disconnect();
		        bluetoothGatt.close();
		        bluetoothGatt = null;
		        LogUtil.d(GamesirUtil.LOGTAG, "set mBluetoothGatt is null in connect");
		    }
			// We want to directly connect to the device, so we are setting the autoConnect
			// parameter to false.
			LogUtil.d(GamesirUtil.LOGTAG, "start call device.connectGatt");
			// `connectGatt` returns at once; the outcome arrives later in
			// `onConnectionStateChange`, and this method reports true regardless of that outcome.
			bluetoothGatt = device.connectGatt(this, false, gattCallback);
			bluetoothDeviceAddress = address;
			connectionState = STATE_CONNECTING;
			result = true;
		}
		return result;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The disconnection result
	 * is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void disconnect() {
	    LogUtil.d(GamesirUtil.LOGTAG, "----call disconnect  ");
		if (bluetoothAdapter == null || bluetoothGatt == null) {
		    if(bluetoothAdapter == null) {
		        LogUtil.d(GamesirUtil.LOGTAG, "----mBluetoothAdapter is null  ");
		    }
		    if(bluetoothGatt == null) {
                LogUtil.d(GamesirUtil.LOGTAG, "----mBluetoothGatt is null  ");
            }
		    LogUtil.w(GamesirUtil.LOGTAG, "BluetoothAdapter not initialized");
			return;
		}
		// The reference is dropped right after disconnect; the connection-state callback closes the
		// client. Later calls that need bluetoothGatt then see null and return early.
		bluetoothGatt.disconnect();
		bluetoothGatt = null;
	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This should be
	 * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
	 *
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		// Returns null rather than an empty list when there is no client;
		// `handleDiscoveredServices` treats null as having nothing to do.
		if (bluetoothGatt == null) return null;

		return bluetoothGatt.getServices();
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 *
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// Get a reference to BluetoothAdapter through BluetoothManager.
		if (bluetoothManager == null) {
			// The manager is fetched only once, but the adapter is fetched again on every call.
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				LogUtil.e(GamesirUtil.LOGTAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			LogUtil.e(GamesirUtil.LOGTAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		
		// The alert thread is started at most once until `close` clears it, so repeated
		// `initialize` calls do not create extra threads.
		if(null == alertThread)
		{
		    alertThread = new Thread(new Runnable(){

                @Override
                public void run() {
                    // vibrate on each positive alert; a non-positive value ends the thread
                    try {
                        // `take` blocks until a value arrives; an interruption or other exception
                        // ends the thread silently.
                        int dat = alertQueue.take();
                        while (dat > 0) {
                                vibrate();
                            dat = alertQueue.take();
                        }
                        
                    } catch (Exception e) {
                    }
                   
                }

		        
		    });
		    alertThread.start();
		}

		return true;
	}
	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
	 * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 *
	 * @param characteristic The characteristic to read from.
	 */
	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		// Any read request, including the ones made from the callbacks, turns polling back on, so
		// `stopRead` takes effect only until the next read.
		isRunning = true;
		if (bluetoothAdapter == null || bluetoothGatt == null) {
		    LogUtil.w(GamesirUtil.LOGTAG, "BluetoothAdapter not initialized");
			return false;
		}
		return bluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Enables or disables notification on a give characteristic.
	 *
	 * @param characteristic Characteristic to act on.
	 * @param enabled If true, enable notification.  False otherwise.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
	                                          boolean enabled) {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
		    LogUtil.w(GamesirUtil.LOGTAG, "BluetoothAdapter not initialized");

			return;
		}
		// This only changes the notification setting inside the local client.
		bluetoothGatt.setCharacteristicNotification(characteristic, enabled);

	}
	
	/**
	 * `startRead` and `stopRead` only flip the polling flag; neither one issues a GATT request.
	 */
	public void startRead()
	{
		isRunning = true;
		LogUtil.d(GamesirUtil.LOGTAG, "startRead() isRunning = " + isRunning);
	}
	
	public void stopRead() {
		isRunning = false;
		LogUtil.d(GamesirUtil.LOGTAG, "stopRead() isRunning = " + isRunning);
	}
	
	/**
	 * The write uses the default write type, which waits for a response, so
	 * `onCharacteristicWrite` follows it; success is only logged and is not returned to the
	 * caller.
	 */
	public void writeCharactertisticData(BluetoothGattCharacteristic characteristic, byte[] data) {
		if (characteristic == null) {
		    LogUtil.e(GamesirUtil.LOGTAG, "link loss charateristic not found!");
			return;
		}
		characteristic.setValue(data);
		
		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		// `bluetoothGatt` is not null-checked here, so this method expects a live client.
		boolean status = bluetoothGatt.writeCharacteristic(characteristic);
		LogUtil.i(GamesirUtil.LOGTAG, "writeCharacteristic uuid = " +SampleGattAttributes.lookup(characteristic.getUuid().toString()," unknow uuid ")+"  return status = " + status);
		
		int times = 0;
		// A refused write is retried every 5 ms, up to 11 more times (while `times` goes from 0 to
		// 10), which adds about 55 ms at most before the method gives up.
		while(!status && times <= 10) {
		    try {
		        Thread.sleep(5);
		        status = bluetoothGatt.writeCharacteristic(characteristic);
		        times ++;
		        LogUtil.i(GamesirUtil.LOGTAG, "----xxxxx writeCharacteristic retry status = " + status);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(GamesirUtil.LOGTAG, e.getMessage());
            }
		}

	}

}
