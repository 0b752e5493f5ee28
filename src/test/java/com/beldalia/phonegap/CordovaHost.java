package com.beldalia.phonegap;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import com.beldalia.bpmtapi.BPManager;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

/**
 * Cordova's part, as an app that adds the plug-in has it: plugin.xml's feature read by Cordova's
 * ConfigXmlParser, Cordova's PluginManager and CordovaInterfaceImpl over an activity, and a
 * CordovaWebView proxy that plays the page and records each result sent to it.
 */
public class CordovaHost {
	public final List<String> callbackIds = new ArrayList<>();
	public final List<PluginResult> results = new ArrayList<>();
	public final PluginManager pluginManager;
	private int nextCallbackId;

	public CordovaHost() throws Exception {
		// Each host starts with a fresh BPManager, so one test's connection or callbacks never
		// reach the next.
		resetBPManager();
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		XmlPullParser xml = Xml.newPullParser();
		// The path is relative, so the tests must run from the folder that holds plugin.xml.
		xml.setInput(new FileReader("plugin.xml"));
		ConfigXmlParser config = new ConfigXmlParser();
		config.parse(xml);
		CordovaWebView page = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
				new Class<?>[] { CordovaWebView.class }, (proxy, method, args) -> {
					if (method.getName().equals("sendPluginResult")) {
						results.add((PluginResult) args[0]);
						callbackIds.add((String) args[1]);
					}
					// A method returning boolean needs a non-null answer; every other call gets
					// null.
					return method.getReturnType() == boolean.class ? (Object) false : null;
				});
		pluginManager = new PluginManager(page, new CordovaInterfaceImpl(activity), config.getPluginEntries());
	}

	/**
	 * BPManager keeps its shared instance and initialized flag in statics, which outlive a
	 * Robolectric test; a new app starts with neither.
	 */
	public static void resetBPManager() throws Exception {
		// The names must match BPManager's static fields; a rename there gives
		// NoSuchFieldException here.
		for (String name : new String[] { "sharedBPManager", "initialized" }) {
			Field field = BPManager.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("initialized") ? (Object) false : null);
		}
	}

	/** Makes a web app's call, as the JavaScript bridge does, and lets posted callbacks run. */
	public String exec(String action, String rawArgs) {
		// Numbered per host from 1, so each call's results can be picked out by its id.
		String callbackId = "bpmBluetoothPlugin" + (++nextCallbackId);
		pluginManager.exec("bpmBluetoothPlugin", action, callbackId, rawArgs);
		// Runs the callbacks that the call posted, so its results are in before exec returns.
		idle();
		return callbackId;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The messages that the page got for one call, in order. */
	public List<String> messages(String callbackId) {
		List<String> messages = new ArrayList<>();
		// callbackIds and results are added in pairs, so index i of one belongs to index i of the
		// other.
		for (int i = 0; i < results.size(); i++) {
			if (callbackIds.get(i).equals(callbackId)) {
				messages.add(results.get(i).getStatus() + " " + results.get(i).getMessage());
			}
		}
		return messages;
	}
}
