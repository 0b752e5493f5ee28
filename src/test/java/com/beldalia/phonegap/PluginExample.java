/*
 * Plays one web-app session through CordovaHost against a monitor holding two readings for user 1,
 * printing every exec and every result the page receives, without assertions. The calls follow the
 * order an app needs, ending with getMeasurement given the values pairDevice returned.
 */
package com.beldalia.phonegap;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import simulated.SimulatedMonitor;

/**
 * The start: a web app's calls, made through Cordova as an app that adds the plug-in makes them,
 * with the simulated monitor as the device. Run it with: mvn -B test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
	private CordovaHost host;
	/**
	 * Index of the first result not yet printed. print advances it, so each result appears once,
	 * including results that arrive outside call.
	 */
	private int printed;

	private void call(String action, String args) {
		System.out.println("exec " + action + " " + args);
		host.exec(action, args);
		print();
	}

	private void print() {
		for (; printed < host.results.size(); printed++) {
			PluginResult result = host.results.get(printed);
			System.out.println("  page <- " + host.callbackIds.get(printed) + " status " + result.getStatus() + " "
					+ result.getMessage() + " keepCallback " + result.getKeepCallback());
		}
	}

	@Test
	public void run() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		host = new CordovaHost();
		SimulatedMonitor monitor = new SimulatedMonitor("00:11:22:33:44:55", "BPM-1", 0x7889, 0x0badf00d);
		monitor.addReading(120, 80, 93, 64, 500000000, 1);
		monitor.addReading(135, 88, 104, 71, 500003600, 1);

		call("getState", "[]");
		call("startScan", "[]");
		System.out.println("monitor advertises " + monitor.name);
		monitor.advertise();
		CordovaHost.idle();
		// The advertisement reaches the scan callback directly rather than through exec, so idle
		// runs what it posted before print.
		print();
		call("stopScan", "[]");
		call("pairDevice", "[\"Alice\", 1]");
		// The last result is the pairDevice reply, parsed as the JSON a page would keep.
		JSONObject paired = new JSONObject(host.results.get(host.results.size() - 1).getMessage());
		call("getMeasurement", "[\"" + paired.getString("bpmPeripheral") + "\", " + paired.getInt("broadcastID") + ", "
				+ paired.getInt("password") + ", \"Alice\", 1]");
	}
}
