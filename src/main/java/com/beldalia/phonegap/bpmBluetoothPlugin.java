/*
 * Connects a Cordova JavaScript layer to the shared BPManager: execute looks up a public method by
 * action name, and the manager's callbacks come back to this object. Two Bluetooth flows share
 * state through the pairing and getMeasurement flags. Pairing runs connect, set user name, set
 * time, enable disconnect. Fetching a measurement runs connect, set time, enable disconnect. Every
 * manager call returns 0 on success; any other value ends the active flow with an error to
 * JavaScript. Both flows use discoveredMonitor, so a scan that found a monitor has to come first.
 */
package com.beldalia.phonegap;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import com.beldalia.bpmtapi.BPManager;
import com.beldalia.bpmtapi.BPManagerCallbacks;
import com.beldalia.bpmtapi.BPMonitor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class bpmBluetoothPlugin extends CordovaPlugin implements BPManagerCallbacks {
	
		private final static int ENABLE_BLUETOOTH_REQUEST_ID = 1000;
		
	    private BPManager bpManager;
	    private BluetoothAdapter bluetoothAdapter;
	    
	    private BPMonitor discoveredMonitor;
	    private CallbackContext startScanCallback;
	    
	    private CallbackContext pairCallback;
	    private byte userNumber;
	    private String userName;
	    private boolean pairing;
	    private BPMonitor pairedMonitor;
	    
	    private CallbackContext getMeasurementCallback;
	    private boolean getMeasurement;
	    
	    private CallbackContext getStateCallback;
	    
	    @Override
		public void initialize(CordovaInterface cordova, CordovaWebView webView) {
	    	// The adapter is kept for getState; it is read before super.initialize.
	    	bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    	
			super.initialize(cordova, webView);
			
			bpManager = BPManager.sharedManager();
	        // Callbacks are registered before manager initialization so that no event is missed.
	        bpManager.setBPManagerCallbacks( this );
	        bpManager.initialize( cordova.getActivity() );
	        
	        Log.d("bpmBluetooth", "INIT");
	        
	        discoveredMonitor = null;
	        pairing = false;
	        pairedMonitor = null;
	        
	        getMeasurement = false;
		}
	    
		@Override
		public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
			// Dispatch the action to the public method of the same name
			Log.d("bpmBluetoothPlugin", "*****IN!****" );
			
			try {
				Log.d("bpmBluetoothPlugin", action);
				// Any public method taking (JSONArray, CallbackContext) can be called by its name,
				// for example "startScan" or "getState".
				final Method method = this.getClass().getMethod(action, new Class[] { JSONArray.class, CallbackContext.class });
				Log.d("bpmBluetoothPlugin", method.getName());
				method.invoke(this, data, callbackContext);
				
			} catch (final SecurityException e) {
				
				Log.d("bpmBluetoothPlugin", "something went wrong", e);
				return false;
			} catch (final NoSuchMethodException e) {
				Log.d("bpmBluetoothPlugin", "something went wrong", e);
				return false;
			} catch (final IllegalArgumentException e) {
				Log.d("bpmBluetoothPlugin", "something went wrong", e);
				return false;
			} catch (final IllegalAccessException e) {
				Log.d("bpmBluetoothPlugin", "something went wrong", e);
				return false;
			} catch (final InvocationTargetException e) {
				Log.d("bpmBluetoothPlugin", "something went wrong", e);
				return false;
			}
			
			// True only means the method ran. Results reach JavaScript later through the stored
			// callback contexts.
			return true;
		}
		
		public void startScan (JSONArray data, CallbackContext callbackContext) {
			
	    	// didDiscoverMonitor reads this callback and clears it after the first discovery.
	    	startScanCallback = callbackContext;
	    	
	    	Log.d("bpmBluetooth", "calling startScan");
	    	Log.d("bpmBluetooth", "bpManager.startScanning RESULT: " + bpManager.startScanning());
	    }
	    
	    public void stopScan (JSONArray data, CallbackContext callbackContext) {
	    	/** Stops the current scan */
	        Log.d("bpmBluetooth", "bpManager.stopScanning RESULT: " + bpManager.stopScanning());
	    }
	    
	    public void getMeasurement (JSONArray data, CallbackContext callbackContext) {
	    	Log.d("bpmBluetooth", "getMeasurement called - getMeasurement boolean = " + getMeasurement);
	    	getMeasurementCallback = callbackContext;
	    	
	    	try {
	    		final BPMonitor monitor = new BPMonitor();
	    		
	    		// Arguments by index: 0 device address, 1 broadcast ID, 2 password, 3 user name, 4
	    		// user number.
	    		monitor.bpmPeripheral = BluetoothAdapter.getDefaultAdapter().getRemoteDevice( data.getString(0) );
	    		monitor.broadcastID = data.getInt(1);
	    		monitor.password = data.getInt(2);
	    		monitor.isConnected = false;
	    		// Throws NullPointerException if no monitor was discovered yet, because
	    		// discoveredMonitor is still null.
	    		monitor.setServiceUUID(discoveredMonitor.getServiceUUID());
	    		
	    		userName = data.getString(3);
	            // The cast keeps the low 8 bits, so 300 becomes 44.
	            userNumber = (byte) data.getInt(4);
	    		
	            pairedMonitor = monitor;
	    		
	    		// Set before connecting, so didConnectMonitor takes the set-time branch.
	    		getMeasurement = true;
	    		Log.d("bpmBluetooth", "calling connectToBloodPressureMonitor");
	            int result = bpManager.connectToBloodPressureMonitor(pairedMonitor);
	            Log.d("bpmBluetooth", "RESULT: " + result);
	            // didConnectMonitor will not run for this attempt, so the flag is cleared and the
	            // error is reported now.
	            if(result != 0) {
	            	getMeasurement = false;
	            	getMeasurementCallback.error(0);
	            }
	    		
	    	}
	    	catch (JSONException e) {
				e.printStackTrace();
				Log.e("bpmBluetooth", "at JSONException catch", e);
				getMeasurementCallback.error(0);
			} 
	    }
	    
	    public void pairDevice (JSONArray data, CallbackContext callbackContext) throws JSONException {
	    	pairCallback = callbackContext;
	    	Log.d("bpmBluetooth", "Data: " + data);
	    	// Cleared here and set again in didConnectMonitor once the monitor connects.
	    	pairedMonitor = null;
			pairing = true;
	    	
	        // Read strings from JS and convert them.
	        userName = data.getString(0);
	        userNumber = (byte) data.getInt(1);
	        
	        // Resets the broadcast ID to 0 before connecting. The connect callback later reports
	        // the ID the monitor then holds.
	        discoveredMonitor.clearBroadcastID();
	        int result = bpManager.connectToBloodPressureMonitor(discoveredMonitor);
	        if( result != 0) {
	        	pairing = false;
	        	pairCallback.error("Pairing failed with code: " + result);
	        }
	    }
	    
	    public void getState(JSONArray data, CallbackContext callbackContext) throws JSONException {
	    	// This only returns whether or not the device's Bluetooth is enabled
	        
	    	Log.d("bpmBluetoothPlugin", "sup");
	    	getStateCallback = callbackContext;
	        // Only the adapter state is reported; no monitor is contacted.
	        final int state = bluetoothAdapter.getState();
	        
	        JSONObject returnState = new JSONObject();
	        returnState.put( "enabled",state == BluetoothAdapter.STATE_ON );
	        
	        PluginResult result = new PluginResult(PluginResult.Status.OK, returnState);
	        // keepCallback is set, but the context is dropped right after sending, so each call
	        // answers once.
	        result.setKeepCallback(true);
	        
	        Log.d("bpmBluetoothPlugin", "STATE: " + state + ", RESULT: " + result);
	        
	        getStateCallback.sendPluginResult(result);
	        getStateCallback = null;
	    }
	    
		/*!
		 *  @method  didDiscoverMonitor:advertisedData:
		 *  
		 *  @param	bpMonitor the BPMonitor that was discovered during a scan
		 *  @param advertisedName the name reported to the scan callback as advertisedLocalName. 
		 *  
		 *  @discussion When the BPManager is scanning it will call this method on discovery of a Blood Pressure Monitor (BPM).
		 *
		 */
	    public void didDiscoverMonitor(BPMonitor monitor, String advertisedName)
		    		throws JSONException {
	    	// Only the first discovery after startScan is forwarded and remembered. Later ones are
	    	// ignored until startScan runs again.
	    	if(startScanCallback != null) {
	    		Log.d("bpmBluetoothPlugin", "FOUND MONITOR " + advertisedName);
	    		
	    		JSONObject returnMonitorName = new JSONObject();
    			returnMonitorName.put("advertisedLocalName", advertisedName);
	    		
		        PluginResult result = new PluginResult(PluginResult.Status.OK, returnMonitorName);
		        result.setKeepCallback(true);
		        
		        // This is the monitor that pairDevice connects to and whose service UUID
		        // getMeasurement copies.
		        discoveredMonitor = monitor;
		        
			    startScanCallback.sendPluginResult(result);
			    startScanCallback = null;
	    	}
	    	
        }
        
    	public void didReceiveMeasurement(BPMonitor monitor, byte flags,
    			short systolicValue, short diastolicValue, short meanArterialValue,
    			long timeStampValue, short heartRateValue, byte userNumber,
    			byte measurementStatus) throws JSONException {
    		Log.d("bpmBluetooth", "starting didReceiveMeasurement");
    		// The callback is never cleared, so every measurement from one connection goes to the
    		// same JavaScript callback, which keepCallback keeps open.
    		if(getMeasurementCallback != null) {
    			/** Make the time stamp a JavaScript timestamp (ms) */
    			
    			final TimeZone timeZone = TimeZone.getDefault();
    			
    			JSONObject returnData = new JSONObject();
    			returnData.put("systolic", systolicValue);
    			returnData.put("diastolic", diastolicValue);
    			returnData.put("meanArterial", meanArterialValue);
    			returnData.put("pulse", heartRateValue);
    			// The device time counts local seconds since 2010-01-01. This line converts it to
    			// UTC milliseconds using the current zone offset. Example: 0 at UTC+1 gives (0 +
    			// 1262304000) * 1000 - 3600000 = 1262300400000.
    			returnData.put("deviceTimeStamp", (timeStampValue + 1262304000L) * 1000L - timeZone.getOffset(new Date().getTime()));
    			returnData.put("userNumber", userNumber);
    			returnData.put("measurementStatusValue", measurementStatus);
    			
	            PluginResult result = new PluginResult(PluginResult.Status.OK, returnData);
	            result.setKeepCallback(true);
	            
	            Log.d("bmpBluetooth", "returning to getMeasurement.sendPluginResult callback");
	        
	            getMeasurementCallback.sendPluginResult(result);
	            
	            Log.d("bpmBluetooth", String.format("BP Manager didReceiveMeasurement() \n   flags: 0x%02X\n   systolic: %d\n   diastolic: %d\n   meanArterial: %d\n   timeStampValue: %d\n   heartRateValue: %d\n   userNumber: %d\n   measurementStatus: 0x%02X.\n", flags, systolicValue, diastolicValue, meanArterialValue, timeStampValue, heartRateValue, userNumber, measurementStatus));
    		}
    	}

		@Override
		public void didConnectMonitor(BPMonitor monitor) throws JSONException {
			Log.d("bpmBluetooth", "DID CONNECT TO MONITOR " + monitor);
			// In the pairing flow, writing the user name is the next step; didSetUserName
			// continues the flow.
			if(pairing) {
	            pairedMonitor = monitor;
	            int result = bpManager.setUserName(userName, userNumber);
	            if(result != 0) {
	            	pairing = false;
	                pairCallback.error(0);
	                return;
	            }
	            
	            final JSONObject returnData = new JSONObject();
	            // The pairing result is sent before the user name write completes, so a later
	            // failure in the flow can still send an error to the same callback.
	            returnData.put("bpmPeripheral", pairedMonitor.getBpmPeripheral().getAddress());
      			returnData.put("broadcastID", pairedMonitor.getBroadcastID());
      			returnData.put("password", pairedMonitor.getPassword());
      			
        		// The ID in lowercase hex without padding, for example 255 becomes "ff".
        		final String accountID = Integer.toHexString(pairedMonitor.getBroadcastID());
        		returnData.put("accountID", accountID);
      			
                PluginResult pairingResult = new PluginResult(PluginResult.Status.OK, returnData);
                pairingResult.setKeepCallback(true);

                pairCallback.sendPluginResult(pairingResult);
	        }
	        // This runs on its own, apart from the pairing branch. In the measurement flow it
	        // writes the clock first; didSetTime then asks to disconnect.
	        if(getMeasurement) {
	        	final TimeZone timeZone = TimeZone.getDefault();
	        	// Local time in seconds since 2010-01-01
	        	final int time = (int) ((new Date().getTime() / 1000) - 1262304000) + (timeZone.getOffset(new Date().getTime()) / 1000);
	        	Log.d("bpmBluetooth", "SETTING TIME");
	            int result = bpManager.setTime(time);
	            if(result != 0) {
	            	getMeasurement = false;
	                getMeasurementCallback.error(0);
	            }
	        }
		}

		@Override
		public void didFailToConnectMonitor(BPMonitor monitor, int error) {
	        Log.d("bpmBluetooth", "FAILED TO CONNECT");
	        // Both flows can be active; each one that is active gets an error before both flags
	        // are cleared.
	        if(pairing) {
	            pairCallback.error(0);
	        }
	        if(getMeasurement) {
	        	getMeasurementCallback.error(0);
	        }
			pairing = false;
	        getMeasurement = false;
		}

		@Override
		public void didDisconnectMonitor(BPMonitor monitor, int error) {
			// Clears both flows without telling JavaScript, so a pending callback may get no
			// answer.
			pairing = false;
	        getMeasurement = false;
		}

		@Override
		public void didEnableDisconnect(BPMonitor monitor, int error) {
			Log.d("bpmBluetooth", "ENABLE DISC");
	        if(pairing) {
	        	pairing = false;
	        	// This completes the pairing flow; pairedMonitor keeps the monitor the manager
	        	// reported.
	        	pairedMonitor = monitor;
	        }
	        if(getMeasurement) {
	            getMeasurement = false;
	        }
		}

		@Override
		public void didSetTime(BPMonitor monitor, int error) {
			Log.d("bpmBluetooth", "DID SET TIME");
	        // Outside a flow, a time write does nothing more. Inside one, the next step is
	        // enableDisconnect, and didEnableDisconnect completes it.
	        if(pairing || getMeasurement) {
	            int result = bpManager.enableDisconnect();
	            if(result != 0) {
	            	if(pairing) {
	                    pairCallback.error(0);
	                }
	                if(getMeasurement) {
	                	getMeasurementCallback.error(0);
	                }
	            	pairing = false;
	            	getMeasurement = false;
	            }
	        }
		}

		@Override
		public void didSetUserName(BPMonitor monitor, int error) {
			Log.d("bpmBluetooth", "DID SET USER");
	        // Runs for any user name callback whatever the flags; it always writes the clock next,
	        // which continues the pairing flow into didSetTime.
	        final TimeZone timeZone = TimeZone.getDefault();
	        // Local time in seconds since 2010-01-01
	        final int time = (int) ((new Date().getTime() / 1000) - 1262304000) + (timeZone.getOffset(new Date().getTime()) / 1000);
	                    
	        int result = bpManager.setTime(time);
	        // On a nonzero result, didSetTime is not expected, so each active flow gets an error
	        // and both flags are cleared here.
	        if(result != 0) {
	            if(pairing) {
	            	pairCallback.error(0);
	            }
	            if(getMeasurement) {
	                getMeasurementCallback.error(0);
	            }
	            pairing = false;
	            getMeasurement = false;
	        }
		}

		
}
