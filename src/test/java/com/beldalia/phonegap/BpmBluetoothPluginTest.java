/*
 * Drives the plug-in's actions through a CordovaHost, as a page's JavaScript would, against one
 * SimulatedMonitor at ADDRESS, and checks the messages the page gets for each callback ID. setUp
 * builds a fresh host and monitor for every test. exec idles the main looper, so the simulated
 * GATT exchange has already run when messages are read. Each message is compared as a "status
 * message" string, with the status given as the ordinal of PluginResult.Status. The default time
 * zone is set to GMT+02:00 for each test and restored afterwards, so the two-hour gap between
 * monitor-local and UTC times can be checked.
 */
package com.beldalia.phonegap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.util.List;
import java.util.TimeZone;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import simulated.SimulatedMonitor;

/** The plug-in's jobs, as a web app calls them through Cordova, with a simulated monitor. */
@RunWith(RobolectricTestRunner.class)
public class BpmBluetoothPluginTest {
	/**
	 * These match the numeric status that CordovaHost.messages puts before each message. The
	 * substring(2) calls below rely on OK being one digit followed by a space.
	 */
	private static final int OK = PluginResult.Status.OK.ordinal();
	private static final int ERROR = PluginResult.Status.ERROR.ordinal();
	private static final String ADDRESS = "00:11:22:33:44:55";

	/**
	 * Captured before setUp changes it, because the default zone is JVM-wide and outlives a test.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private CordovaHost host;
	private SimulatedMonitor monitor;

	@Before
	public void setUp() throws Exception {
		// Gives a fixed 7200-second offset, which appears in the expected clock and timestamp
		// values below.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		host = new CordovaHost();
		monitor = new SimulatedMonitor(ADDRESS, "BPM-1", 0x7889, 0x0badf00d);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Lets the plug-in see the monitor's advertisement before pairDevice or getMeasurement runs.
	 */
	private String scan() {
		String callbackId = host.exec("startScan", "[]");
		monitor.advertise();
		CordovaHost.idle();
		return callbackId;
	}

	@Test
	public void getStateTellsWhetherBluetoothIsOn() {
		assertEquals(List.of(OK + " {\"enabled\":true}"), host.messages(host.exec("getState", "[]")));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertEquals(List.of(OK + " {\"enabled\":false}"), host.messages(host.exec("getState", "[]")));
	}

	@Test
	public void startScanReportsTheFirstMonitorOnly() {
		String callbackId = host.exec("startScan", "[]");
		// A device advertising another 16-bit service yields no message.
		new SimulatedMonitor("00:11:22:33:44:66", "Heart rate", 0x180d, 0).advertise();
		assertEquals(List.of(), host.messages(callbackId));
		monitor.advertise();
		// The repeated advertisement adds nothing, so the scan reports exactly one result.
		monitor.advertise();
		assertEquals(List.of(OK + " {\"advertisedLocalName\":\"BPM-1\"}"), host.messages(callbackId));
	}

	@Test
	public void stopScanEndsTheScan() {
		String callbackId = host.exec("startScan", "[]");
		host.exec("stopScan", "[]");
		// Once no LE scan callback is held, the advertisement below reaches nothing.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		monitor.advertise();
		assertEquals(List.of(), host.messages(callbackId));
	}

	@Test
	public void pairDeviceReturnsWhatGetMeasurementTakesBack() throws Exception {
		scan();
		// UTC seconds taken before pairing. The monitor's clock must then equal now - 1262304000 +
		// 7200 to within 5 seconds: seconds counted from the monitor's 2010 start, plus the
		// two-hour zone offset.
		long now = System.currentTimeMillis() / 1000;
		List<String> messages = host.messages(host.exec("pairDevice", "[\"Alice\", 1]"));
		assertEquals(1, messages.size());
		assertTrue(messages.get(0).startsWith(OK + " "));
		JSONObject paired = new JSONObject(messages.get(0).substring(2));
		assertEquals(ADDRESS, paired.getString("bpmPeripheral"));
		// broadcastID is the value the plug-in wrote to the monitor during pairing, so the reply
		// must match what the monitor stored.
		assertEquals(monitor.broadcastID, paired.getInt("broadcastID"));
		assertEquals(0x0badf00d, paired.getInt("password"));
		assertEquals(Integer.toHexString(monitor.broadcastID), paired.getString("accountID"));
		assertEquals("Alice", monitor.userNames[1]);
		assertEquals(now - 1262304000L + 7200, monitor.clock, 5);
	}

	@Test
	public void pairDeviceFailsForAUserOutOfRange() {
		scan();
		// User slot 9 is refused, and the page gets ERROR with the message 0.
		assertEquals(List.of(ERROR + " 0"), host.messages(host.exec("pairDevice", "[\"Alice\", 9]")));
		// The monitor stays connected, so a second pairing is refused by BPManager.
		assertEquals(List.of(ERROR + " \"Pairing failed with code: -1006\""),
				host.messages(host.exec("pairDevice", "[\"Alice\", 1]")));
	}

	@Test
	public void getMeasurementSendsEachStoredReading() throws Exception {
		// A nonzero broadcastID makes the monitor treat the session as paired: it sends a
		// challenge and, after the download command, its stored readings.
		monitor.broadcastID = 0x1234abcd;
		monitor.addReading(120, 80, 93, 64, 500000000, 1);
		monitor.addReading(135, 88, 104, 71, 500003600, 1);
		scan();
		// Arguments are address, broadcastID, password, user name and user number, the values that
		// pairDevice reports.
		List<String> messages = host.messages(host.exec("getMeasurement",
				"[\"" + ADDRESS + "\", " + 0x1234abcd + ", " + 0x0badf00d + ", \"Alice\", 1]"));
		assertEquals(2, messages.size());
		JSONObject first = new JSONObject(messages.get(0).substring(2));
		assertEquals(120, first.getInt("systolic"));
		assertEquals(80, first.getInt("diastolic"));
		assertEquals(93, first.getInt("meanArterial"));
		assertEquals(64, first.getInt("pulse"));
		assertEquals(1, first.getInt("userNumber"));
		// Worked: 500000000 + 1262304000 = 1762304000 s, which is 1762304000000 ms; minus 7200000
		// ms for GMT+02:00 this gives 1762296800000 ms UTC.
		assertEquals((500000000L + 1262304000L) * 1000 - 7200000, first.getLong("deviceTimeStamp"));
		JSONObject second = new JSONObject(messages.get(1).substring(2));
		assertEquals(135, second.getInt("systolic"));
		assertEquals((500003600L + 1262304000L) * 1000 - 7200000, second.getLong("deviceTimeStamp"));
	}

	@Test
	public void getMeasurementFailsWithAWrongPassword() {
		monitor.broadcastID = 0x1234abcd;
		monitor.addReading(120, 80, 93, 64, 500000000, 1);
		scan();
		// With password 1 the challenge response is wrong, so the monitor disconnects and the page
		// gets ERROR 0.
		assertEquals(List.of(ERROR + " 0"), host.messages(host.exec("getMeasurement",
				"[\"" + ADDRESS + "\", " + 0x1234abcd + ", 1, \"Alice\", 1]")));
	}

	@Test
	public void aRefusedConnectFailsAloneAndLeavesTheRunningFlow() throws Exception {
		monitor.broadcastID = 0x1234abcd;
		monitor.addReading(120, 80, 93, 64, 500000000, 1);
		scan();
		String measurement = "running getMeasurement";
		// Called on PluginManager directly, so no idle runs and this getMeasurement is still in
		// progress when pairDevice arrives.
		host.pluginManager.exec("bpmBluetoothPlugin", "getMeasurement", measurement,
				"[\"" + ADDRESS + "\", " + 0x1234abcd + ", " + 0x0badf00d + ", \"Alice\", 1]");
		assertEquals(List.of(ERROR + " \"Pairing failed with code: -1005\""),
				host.messages(host.exec("pairDevice", "[\"Bob\", 2]")));
		// The idle inside the pairDevice exec lets the running measurement finish and send its
		// single reading.
		assertEquals(1, host.messages(measurement).size());
		assertEquals("", monitor.userNames[2]);

		// A zero broadcastID makes the next session unpaired, so the monitor answers with its
		// password event, as for a new pairing.
		monitor.broadcastID = 0;
		String pairing = "running pairDevice";
		host.pluginManager.exec("bpmBluetoothPlugin", "pairDevice", pairing, "[\"Alice\", 1]");
		// This getMeasurement arrives while that pairing runs and fails. The pairing still
		// completes with one message and stores Alice in slot 1.
		assertEquals(List.of(ERROR + " 0"), host.messages(host.exec("getMeasurement",
				"[\"" + ADDRESS + "\", " + 0x1234abcd + ", " + 0x0badf00d + ", \"Alice\", 1]")));
		assertEquals(1, host.messages(pairing).size());
		assertEquals("Alice", monitor.userNames[1]);
	}

	@Test
	public void anUnknownActionIsInvalid() {
		// An action the plug-in does not handle comes back as INVALID_ACTION with its standard
		// message.
		assertEquals(List.of(PluginResult.Status.INVALID_ACTION.ordinal() + " \"Invalid action\""),
				host.messages(host.exec("format", "[]")));
	}
}
