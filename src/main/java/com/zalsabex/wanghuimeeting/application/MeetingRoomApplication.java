/*
 * Holds application-wide state: the conference session, activities and intents registered by int
 * type, the login states and a list of servers. On creation, servers are loaded from a per-user
 * text file and then from the environment config's semicolon-separated list, and one entry is made
 * active. Each server is identified by its host, port and second port. selectServer moves the
 * active flag and records the former selection in pendingActive, which saveServers uses when no
 * persistent entry is active. exitApplication finishes the registered activities, shuts the
 * session down and ends the process.
 */
package com.zalsabex.wanghuimeeting.application;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;
import android.util.Patterns;

import com.base.config.EnvironmentConfig;
import com.base.surface.DeviceUtil;
import com.base.surface.LogFacade;
import com.ralsaren.callback.ConfSession;
import com.ralsaren.callback.PduHandler;
import com.ralsaren.hall.SessionClient;
import com.zalsabex.wanghuimeeting.update.UpdateManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MeetingRoomApplication extends Application implements PduHandler {
	private ConfSession conferenceClient = null;
	/**
	 * Keyed by boxed int type; putIntent keeps the first intent per type, and removeIntent removes
	 * only that same instance.
	 */
	HashMap intentMap = new HashMap();
	HashMap activityMap = new HashMap();
	/**
	 * Holds ServerEntry objects. The code here keeps each host/port/secondPort triple unique and
	 * at most one entry active.
	 */
	private ArrayList serverEntries = new ArrayList();
	private String configPath = null;
	/**
	 * Index 0 holds the check state and index 1 the login state, as written by setLoginStates.
	 */
	private int[] loginStates = new int[2];
	private UpdateManager updateManager = null;

	/**
	 * The host must match Android's WEB_URL pattern and both ports must lie in 1..65535; otherwise
	 * the entry is dropped without notice, e.g. port 0 or 70000.
	 */
	private void addServerEntry(int type, String host, int port, int secondPort,
			boolean active, boolean persistent) {
		Pattern pattern = Patterns.WEB_URL;
		{
			Matcher matcher = pattern.matcher(host);
			if (!matcher.matches() || (port <= 0 || port > 65535)
					|| (secondPort <= 0 || secondPort > 65535))
				return;
			ServerEntry server = new ServerEntry(this);
			server.type = type;
			server.host = new String(host);
			server.port = port;
			server.secondPort = secondPort;
			server.active = active;
			server.persistent = persistent;
			boolean duplicate = false;
			// A triple already listed is ignored, so the first source to supply it keeps its
			// flags.
			for (int i = 0; i < serverEntries.size(); i++) {
				ServerEntry entry = (ServerEntry) serverEntries.get(i);
				if (entry.host.equals(host) && entry.port == port
						&& entry.secondPort == secondPort) {
					duplicate = true;
					break;
				}
			}
			if (duplicate)
				return;
			// A new entry may stay active only when no other entry is active, so the first active
			// line loaded wins.
			if (getActiveServer() != null)
				server.active = false;

			serverEntries.add(server);
		}
	}

	// Line format: type:host:port:secondPort:active(1/0)
	private void parseServerLine(String text) {
		// Lines without exactly five fields are skipped. A non-numeric field throws
		// NumberFormatException, which ends the file loop in loadServers through its catch.
		String[] token = text.split(":");
		if (token.length != 5)
			return;
		// Entries from the file or the config list are marked persistent, so saveServers writes
		// config-supplied servers into the file too.
		addServerEntry(Integer.parseInt(token[0]), token[1],
				Integer.parseInt(token[2]), Integer.parseInt(token[3]),
				Integer.parseInt(token[4]) == 1, true);
	}

	private void loadServers() {
		// The list is cleared first, so a reload replaces the entries instead of appending to
		// them.
		serverEntries.clear();
		if (configPath != null && !configPath.isEmpty()) {
			InputStream inputStream = null;
			try {
				File file = new File(this.configPath);
				if (file != null) {
					if (file.exists()) {
						inputStream = new FileInputStream(file);
						if (inputStream != null) {
							InputStreamReader inputstreamReader = new InputStreamReader(
									inputStream);
							if (inputstreamReader != null) {
								BufferedReader reader = new BufferedReader(
										inputstreamReader);
								if (reader != null) {
									String line = "";
									while ((line = reader.readLine()) != null) {
										// An empty line ends reading, and any lines after it are
										// ignored.
										if (line.isEmpty())
											break;
										parseServerLine(line);
									}
									reader.close();
								}
								inputstreamReader.close();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally
			{
				if(inputStream != null)
				{
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Config servers come after the file's, so a triple present in both keeps the file's
		// active flag.
		String serverList = EnvironmentConfig.getServerList(0);
		if (serverList != null && !serverList.isEmpty()) {
			String[] tokens = serverList.split(";");
			for (int i = 0; i < tokens.length; i++) {
				if (tokens[i] == null || tokens[i].isEmpty())
					continue;
				parseServerLine(tokens[i]);
			}
		}
		// When nothing is active, the last entry loaded becomes active.
		ensureActiveServer();
	}

	private void ensureActiveServer() {
		boolean foundActive = false;
		for (int i = 0; i < serverEntries.size(); i++) {
			if (((ServerEntry) serverEntries.get(i)).active) {
				foundActive = true;
				break;
			}
		}
		if (!foundActive && serverEntries.size() > 0)
			((ServerEntry) serverEntries.get(serverEntries.size() - 1)).active = true;
	}

	/**
	 * Every PDU is ignored and 0 is returned.
	 */
	@Override
	public int receive(int pduId, int len, byte[] body) {
		return 0;
	}

	public Intent getIntent(int type) {

		Intent intent = null;
		// When nothing is registered for type, only the map size is logged and null is returned.
		if (intentMap.containsKey(type)) {
			intent = (Intent) intentMap.get(type);
		} else {
			Log.d("meetingApplication",
					String.format("getIntent mMapIntent count=%d,type=%d",
							intentMap.size(), type));
		}
		return intent;
	}

	public void setLoginStates(int checkState, int loginState) {
		loginStates[0] = checkState;
		loginStates[1] = loginState;
	}

	/**
	 * The first activity registered for a type wins until removeActivity clears it.
	 */
	public void putActivity(int type, Activity activity) {
		if (activityMap != null) {
			if (activityMap.containsKey(type))
				return;
			activityMap.put(type, activity);
		}
	}

	public void putIntent(int type, Intent intent) {
		if (!intentMap.containsKey(type)) {
			intentMap.put(type, intent);
		}
		Log.d("meetingApplication",
				String.format("setIntent mMapIntent count=%d,type=%d",
						intentMap.size(), type));
	}

	/**
	 * User-added servers start inactive and non-persistent, so they are not saved until
	 * setServerPersistent marks them.
	 */
	public void addServer(int type, String host, int port, int secondPort) {
		addServerEntry(type, host, port, secondPort, false, false);
	}

	/**
	 * Cancels any running UpdateManager first so only one is live, then starts a new one with the
	 * given activity id and notify flag.
	 */
	public void startUpdateCheck(int activityId, boolean notifyEnabled) {
		if (this.updateManager != null) {
			this.updateManager.cancel();
			updateManager = null;
		}
		if (this.updateManager == null) {
			this.updateManager = new UpdateManager(this);
			this.updateManager.configure(activityId, notifyEnabled);
			updateManager.start();
		}
	}

	/**
	 * Does nothing unless the triple is already listed. Otherwise pendingActive records each
	 * entry's previous active flag and only the match becomes active. Example: with A active and B
	 * selected, A ends with pendingActive true and active false, and B becomes active.
	 */
	public void selectServer(String host, int port, int secondPort) {
		boolean foundExisting = false;
		for (int i = 0; i < serverEntries.size(); i++) {
			ServerEntry server = (ServerEntry) serverEntries.get(i);
			if (server.host.equals(host) && server.port == port
					&& server.secondPort == secondPort) {
				foundExisting = true;
				break;
			}
		}
		if (!foundExisting)
			return;
		for (int i = 0; i < serverEntries.size(); i++) {
			ServerEntry server = (ServerEntry) serverEntries.get(i);
			if (server.active)
				((ServerEntry) serverEntries.get(i)).pendingActive = true;
			else
				((ServerEntry) serverEntries.get(i)).pendingActive = false;
			if (server.host.equals(host) && server.port == port
					&& server.secondPort == secondPort)
				((ServerEntry) serverEntries.get(i)).active = true;
			else
				((ServerEntry) serverEntries.get(i)).active = false;
		}
	}

	/**
	 * Only the flag changes; the file is rewritten by saveServers.
	 */
	public void setServerPersistent(String host, int port, int secondPort,
			boolean persistent) {
		for (int i = 0; i < serverEntries.size(); i++) {
			ServerEntry server = (ServerEntry) serverEntries.get(i);
			if (server.host.equals(host) && server.port == port
					&& server.secondPort == secondPort) {
				server.persistent = persistent;
			}
		}
	}

	/**
	 * Returns the internal array, so writes through it change the stored states.
	 */
	public int[] getLoginStates() {
		return loginStates;
	}

	public Activity getActivity(int type) {
		Activity activity = null;
		if (activityMap != null) {
			if (activityMap.containsKey(type)) {
				activity = (Activity) activityMap.get(type);
			}
		}
		return activity;
	}

	public ConfSession getConferenceClient() {
		return conferenceClient;
	}

	/**
	 * Removes only when the stored instance is this same object, so an older activity cannot
	 * unregister a newer one of that type.
	 */
	public void removeActivity(int type, Activity activity) {
		if (activityMap != null) {
			if (activityMap.containsKey(type)
					&& activityMap.get(type) == activity)
				activityMap.remove(type);
		}

	}

	public void removeIntent(int type, Intent intent) {
		if (intentMap.containsKey(type)) {
			if (intentMap.get(type) == intent)
				intentMap.remove(type);
		}
		Log.d("meetingApplication",
				String.format("removeIntent mMapIntent count=%d,type=%d",
						intentMap.size(), type));
	}

	/**
	 * Each shutdown stage has its own try, so a failure in one still lets the later ones and
	 * System.exit run.
	 */
	public void exitApplication() {
		try {
			// The loop runs over a copy, so changes to activityMap while activities finish do not
			// disturb it.
			HashMap maptemp = new HashMap();
			maptemp.putAll(activityMap);
			Iterator iterator = maptemp.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				if (entry.getValue() != null)
					((Activity) entry.getValue()).finish();
			}
		} catch (Exception e3) {
			e3.printStackTrace();
			LogFacade.log(2, 103, "meetingroomapplication",
					"mMapActivity Exception");
		}
		try {
			if (conferenceClient != null) {
				conferenceClient.exitRoom();
				conferenceClient.stop();
				conferenceClient = null;
			}
		} catch (Exception e2) {
			e2.printStackTrace();
			LogFacade.log(2, 103, "meetingroomapplication",
					"mConfClient uninitial Exception");
		}
		try {
			Log.e("meetingroomapplication", "system exit");
			LogFacade.log(2, 103, "meetingroomapplication", "system exit");
			LogFacade.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

	/**
	 * Rewrites the file from scratch with one CRLF-terminated line for each persistent entry, in
	 * the format that parseServerLine reads.
	 */
	public void saveServers() {
		if (configPath != null && !configPath.isEmpty()) {
			OutputStreamWriter writer = null;
			FileOutputStream fileOutputStream = null;
			File file = null;
			BufferedWriter bufferedWriter = null;
			try {

				file = new File(configPath);
				if (file == null)
					return;
				// activeLocked is set when some persistent entry is active; the active flags are
				// then written as they are. Otherwise an entry with pendingActive is written as
				// active. Example: persistent A was active and non-persistent B is selected; A is
				// still written with 1.
				boolean activeLocked = false;
				for (int i = 0; i < serverEntries.size(); i++) {
					ServerEntry server = (ServerEntry) serverEntries.get(i);
					if (!server.persistent || !server.active)
						continue;
					activeLocked = true;
					break;
				}
				if (file.exists()) {
					file.delete();
				}
				if (!file.exists()) {
					// The parent directory, everything before the last slash, is created before
					// the file.
					DeviceUtil.createDir(configPath.substring(0,
							configPath.lastIndexOf("/")));
					file.createNewFile();
				}
				fileOutputStream = new FileOutputStream(file);
				writer = new OutputStreamWriter(fileOutputStream);
				bufferedWriter = new BufferedWriter(writer);
				for (int i = 0; i < serverEntries.size(); i++) {
					ServerEntry server = (ServerEntry) serverEntries.get(i);
					if (!server.persistent)
						continue;
					boolean active = server.active;
					if (!activeLocked && server.pendingActive)
						active = server.pendingActive;
					bufferedWriter.write(server.type + ":" + server.host + ":"
							+ server.port + ":" + server.secondPort + ":"
							+ (active ? 1 : 0));
					bufferedWriter.write("\r\n");

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (bufferedWriter != null)
						bufferedWriter.close();
					if (writer != null)
						writer.close();
					if (fileOutputStream != null)
						fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the first active entry, or null when there is none.
	 */
	public ServerEntry getActiveServer() {
		for (int i = 0; i < serverEntries.size(); i++) {
			if (((ServerEntry) serverEntries.get(i)).active)
				return (ServerEntry) serverEntries.get(i);
		}
		return null;
	}

	/**
	 * Returns the internal list itself, so callers' changes affect the stored servers.
	 */
	public ArrayList getServerEntries() {
		if (serverEntries != null)
			return serverEntries;
		return null;
	}

	@Override
	public void onCreate() {
		LogFacade.init();
		// The file name ipsever.txt is joined to a directory built from EnvironmentConfig's user
		// name.
		configPath = DeviceUtil.buildPath(EnvironmentConfig.getUserName(0),
				"ipsever.txt");
		loadServers();
		if (conferenceClient == null) {
			conferenceClient = new SessionClient();
		}
		if (conferenceClient == null) {
			exitApplication();
		}
		conferenceClient.start();
		// Registers this object as the session's PduHandler, though receive ignores every PDU.
		conferenceClient.addListener(this);
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		// Servers are saved before the session is stopped and logging is shut down.
		saveServers();
		if (conferenceClient != null) {
			conferenceClient.removeListener(this);
			conferenceClient.stop();
			conferenceClient = null;
		}
		LogFacade.stop();
		super.onTerminate();
	}
}
