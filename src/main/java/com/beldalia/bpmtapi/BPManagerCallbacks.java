package com.beldalia.bpmtapi;

import org.json.JSONException;

/**
 * Receives events from the BPManager for one scan, connect and session at a time.
 * didDiscoverMonitor, didConnectMonitor and didReceiveMeasurement may throw JSONException, so
 * implementations that build JSON results can let it propagate.
 */
public interface BPManagerCallbacks {
	
	/*!
	 *  @method  didDiscoverMonitor:advertisedData:
	 *  
	 *  @param	bpMonitor the BPMonitor that was discovered during a scan
	 *  @param advertisedName the local name taken from the BPM advertisement data. 
	 *  
	 *  @discussion When the BPManager is scanning it will call this method on discovery of a Blood Pressure Monitor (BPM).
	 *
	 */
	void didDiscoverMonitor(BPMonitor monitor, String advertisedName) throws JSONException;
	
	/*!
	 *  @method  didFailToConnectMonitor:error:
	 *  
	 *  @param	bpMonitor the BPMonitor that failed to connect
	 *  @param  error an integer indicating the reason for the failue 
	 *  
	 *  @discussion When the BPManager calls the connectToBloodPressureMonitor method and fails to connect it will call this method.
	 *
	 */
	void didFailToConnectMonitor(BPMonitor monitor, int error);
	
	
	/*!
	 *  @method  didConnectMonitor:
	 *  
	 *  @param	bpMonitor a BPMonitor object
	 *
	 *  @discussion Called by the BPManager when a blood pressure monitor connects
	 *
	 */
	void didConnectMonitor(BPMonitor monitor) throws JSONException;
	
	/*!
	 *  @method  didDisconnectMonitor:
	 *  
	 *  @param	bpMonitor a BPMonitor object
	 *  @param  error an integer indicating the reason for the failue 
	 *  @discussion Called by the BPManager when a blood pressure monitor disconnects
	 *
	 */
	void didDisconnectMonitor(BPMonitor monitor, int error);
	
	
	/*!
	 *  @method  didEnableDisconnect
	 *  
	 *  @discussion The BPManager will call this method when it has finished successfully starting the enable disconnect procedure
	 *  	         And the peripheral is no longer connected
	 *
	 */
	void didEnableDisconnect(BPMonitor monitor, int error);
	
	/*!
	 *  @method  didSetTime:
	 *  
	 *  @param	bpMonitor a BPMonitor object
	 *  @param  error an integer indicating the reason for the failue 
	 *  @discussion The BPManager will call this method when it has completed successfully setting the time on the connected BPM peripheral.
	 *
	 */
	void didSetTime(BPMonitor monitor, int error);

	/*!
	 *  @method  didSetUserName:
	 *  
	 *  @param	bpMonitor a BPMonitor object
	 *  @param  error an integer indicating the reason for the failue 
	 *  @discussion The BPManager will call this method when it has completed successfully setting the user name on the connected BPM peripheral.
	 *
	 */
	void didSetUserName(BPMonitor monitor, int error);
	
	/*!
	 *  @method  didReceiveMeasurement:
	 *  
	 *  @param	bpMonitor a BPMonitor object
	 *  @param   flags Flag description
     *  @param   systolic    systolic value
     *  @param   diastolic diastolic value
     *  @param   meanArterial mean arterial pressure value
     *  @param   timeStamp     timestamp
     *  @param   heartRateValue  heart rate value
     *  @param   userNumber     user number 
     *  @param   measurementStatus additional measurement status bits
	 *
	 *  @discussion The BPManager will call this method when a measurement is received
	 */
	void didReceiveMeasurement( BPMonitor monitor, byte flags, short systolic, short diastolic,
			                            short meanArterial, long timeStamp, short heartRateValue,
			                            byte userNumber, byte measurementStatus ) throws JSONException;
	
	/**
	 * No-op implementation whose methods drop every event, for use when no real listener is
	 * attached. Its overrides omit the throws clauses, which Java allows when narrowing an
	 * interface method.
	 */
	public static class Null implements BPManagerCallbacks{
		public void didDiscoverMonitor(BPMonitor monitor, String advertisedName){}
		public void didFailToConnectMonitor(BPMonitor monitor, int error){}
		public void didConnectMonitor(BPMonitor monitor){}
		public void didDisconnectMonitor(BPMonitor monitor, int error){}
		public void didEnableDisconnect(BPMonitor monitor, int error){}
		public void didSetTime(BPMonitor monitor, int error){}
		public void didSetUserName(BPMonitor monitor, int error){}
		public void didReceiveMeasurement( BPMonitor monitor, byte flags, short systolic, short diastolic,
				                            short meanArterial, long timeStamp, short heartRateValue,
				                            byte userNumber, byte measurementStatus ){}
	}
}
