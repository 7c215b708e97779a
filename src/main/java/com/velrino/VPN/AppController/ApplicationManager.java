/*
 * Holds the app-wide state of the VPN app: a list of site maps and a list of certificate maps,
 * each a string-to-string map, plus the selected site, debug level and device MAC address. Site
 * reads and writes in the site methods hold sitesLock, while the certificate methods take no lock.
 * saveSites and saveCertificates store the lists as JSON strings in the "Nemo" shared preferences
 * under "siteInfo" and "certInfo", and each calls initPreferences first. onCreate publishes the
 * instance and context through static fields, reads the wlan0 MAC, then starts a storage check,
 * lifecycle callbacks and a deferred runnable.
 */
package com.velrino.VPN.AppController;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.velrino.VPN.CertificateListActivity;
import com.velrino.VPN.Constants;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.Managers.AppActivityLifecycleHandler;
import com.velrino.VPN.SyncController;
import com.velrino.VPN.Utils;
import com.velrino.VPN.utils.ExecUtils;
import com.velrino.VPN.utils.CheckStoragePermission;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StringHelpers;
import unnamed.LifecycleRunnable;

/**
 * A place for application specific functions
 */
public final class ApplicationManager extends Application implements Constants {

	/**
	 * appContext and instance are set at the start of onCreate and stay null until then.
	 */
	public static Context appContext;
	public static ApplicationManager instance;
	/**
	 * Each site is a map keyed by field name, such as name and p12file.
	 */
	public final ArrayList<Map<String, String>> sites = new ArrayList<>();
	public final Object sitesLock = new Object();
	public final ArrayList<Map<String, String>> certificates = new ArrayList<>();
	/**
	 * Both start at -1. saveState writes them to preferences as "debug" and "selectedSite", and
	 * setSelectedSite writes the selection at once.
	 */
	public int selectedSite = -1, debugLevel = -1;
	public Object cachedObject;
	/**
	 * Stays empty until onCreate stores the wlan0 MAC or its fallback value.
	 */
	public String macAddress = "";
	public SharedPreferences prefs;


	public static final List<String> certKeys =
			Arrays.asList("cn", "cacert", "uuid", "authentication_realms", "auth_realms_conf_id", "p12file");

	public static  final List<String> passwordKeys =
			Arrays.asList("cert_pass_req", "cert_pass_salt",
					"cert_pass_alphanum", "cert_pass_min_len", "cert_pass_min_complex");

	public SyncController syncController = null;
	public boolean initialized = false;

	static {
		// Runs once when the class is initialized, so the native library is loaded before
		// onCreate.
		System.loadLibrary("nemo");
	}

	/**
	 * Copies each top-level member of json into a new map, reading every value through getString.
	 * An empty object gives an empty map.
	 */
	public static HashMap<String, String> jsonToMap(JSONObject json) throws JSONException {
		HashMap<String, String> retMap = new HashMap<String, String>();

		// names() is null for an object with no members.
		for(int x=0; json.names() != null && x<json.names().length(); x++){

			final String key = json.names().getString(x);
			retMap.put(key, json.getString(key));
		}

		return retMap;
	}

	/**
	 * Builds the map the same way as jsonToMap.
	 */
	public static HashMap<String, String> jsonToMapSecondary(JSONObject json) throws JSONException {
		HashMap<String, String> retMap = new HashMap<String, String>();

		for(int x=0; json.names() != null && x<json.names().length(); x++){

			final String key = json.names().getString(x);
			retMap.put(key, json.getString(key));
		}

		return retMap;
	}

	/**
	 * Inserts the data from the parameter <i>site</i> into the internal sites array
	 * @param site a Map object containing site details
	 * @return int the index of the added site, or -1 if a site with the same name exists
	 */
	public final int addSite(final Map<String, String> site) {
		final int index;
		synchronized (sitesLock) {
			for (final Map<String, String> aSite : sites) {
				// Names are compared exactly, so "Home" and "home" count as different sites.
				if (aSite.get("name").equals(site.get("name"))) {
					return -1;
				}
			}
			sites.add(site);
			// Example: with two sites already stored, the new one lands at index 2.
			index = sites.size() - 1;
		}
		// Saving runs after the lock is released, and saveSites takes sitesLock again while it
		// reads the list.
		saveSites();
		return index;
	}

	/**
	 * Returns true if the stored certificates contain one with the same issuer/serial as certInfo
	 * @param certInfo the certificate details
	 * @return true if a stored certificate has the same issuer/serial as certInfo
	 */
	public final boolean hasCertificate(final HashMap<String, String> certInfo) {
		for (final Map<String, String> certTmp : certificates) {
			// A certInfo that lacks either issuer or serial never matches, so it always gives
			// false.
			if (certInfo.containsKey("issuer") && certInfo.containsKey("serial")
					&& certTmp.get("issuer").equals(certInfo.get("issuer"))
					&& certTmp.get("serial").equals(certInfo.get("serial"))) {
				return true;
			}
		}
		return false;
	}

	public final void addCertificate(final Map<String, String> certInfo) {
		// Add to certificates array
		certificates.add(certInfo);
		// update prefs
		saveCertificates();
	}

	public final synchronized void initPreferences() {
		if (prefs == null) {
			// Created lazily. The method is synchronized so only one caller makes the first
			// assignment.
			prefs = getSharedPreferences("Nemo", MODE_PRIVATE);
		}
	}

	/**
	 * Returns a certificate Map object whose key (p12file or alias, depending on its type)
	 * matches the parameter <i>p12FileName</i> and null if none found
	 * @param p12FileName the key of the certificate
	 * @return the matching Map object, otherwise null
	 */
	public final Map<String, String> findCertificate(String p12FileName) {
		if (!certificates.isEmpty() && !Utils.isEmpty(p12FileName)) {
			for (final Map<String, String> cert : certificates) {
				// Which field serves as the key depends on the certificate's type; see key().
				final String certKey = key(cert);
				if (certKey != null && certKey.equals(p12FileName)) {
					return cert;
				}
			}
		}
		return null;
	}

	public final int indexOfCertificate(String p12FileName) {
		if (!certificates.isEmpty() && !Utils.isEmpty(p12FileName)) {
			final int size = certificates.size();

			for (int idx = 0; idx < size; ++idx) {
				final Map<String, String> cert = certificates.get(idx);
				final String certKey = key(cert);
				if (certKey != null && certKey.equals(p12FileName)) {
					return idx;
				}
			}
		}
		return -1;
	}

	public final List<Map<String, String>> getCertificates() {
		if (!certificates.isEmpty()) {
			// Returns a read-only view of the live list, or null instead of an empty list when
			// there are no certificates.
			return Collections.unmodifiableList(certificates);
		}
		return null;
	}

	public final int deleteCertificate(int index) {
		// Returns -1 for an empty list or an out-of-range index, -2 when a site's p12file still
		// names this certificate's key, and 0 after removal.
		if (!certificates.isEmpty() && index >= 0 && index < certificates.size()) {

			final Map<String, String> cert = certificates.get(index);
			// A missing type is only logged, and key() then reads the certificate's p12file.
			if (cert.get("type") == null) {
				L.warning("In deleteCert(): certificate details doesn't contain type: " + cert.toString(), null);
			}
			final String certKey = key(cert);
			if (certKey != null) {
				for (final Map<String, String> site : sites) {
					final String p12file = site.get("p12file");
					if (p12file != null && p12file.equals(certKey)) {
						return -2;
					}
				}
			}
			// The removal is made in memory only; it is persisted by a later saveCertificates.
			certificates.remove(index);
			StringHelpers.logError(new StringBuilder("In deleteCert(): deleted "), (String) cert.get("subject"), null);
			return 0;
		}
		return -1;
	}

	public final Map<String, String> getCertificate(int index) {
		if (!certificates.isEmpty() && index >= 0 && index < certificates.size()) {
			return certificates.get(index);
		}
		return null;
	}

	// The key of a certificate is its p12file (pkcs#12 or no type) or its alias (KeyChain)
	private static String key(final Map<String, String> cert) {
		final String certKey;
		// Example: type "KeyChain" reads the "alias" entry, type "pkcs#12" or no type reads
		// "p12file", and any other type selects no field.
		final String type = cert.get("type");
		if (type != null) {
			switch (type) {
				case "pkcs#12":
					certKey = "p12file";
					break;
				case "KeyChain":
					certKey = "alias";
					break;
				default:
					certKey = null;
			}

		}  else {
			certKey = "p12file";
		}
		return cert.get(certKey);
	}

	public final void updateCertificate(final String p12file, final HashMap<String, String> cert) {

		if (!certificates.isEmpty()) {
			for (final Map<String, String> c : certificates) {
				final String certKey;
				final String type = c.get("type");
				// Unlike key(), this code never matches a certificate that has no type.
				if ("pkcs#12".equals(type)) {
					certKey = "p12file";
				} else if ("KeyChain".equals(type)) {
					certKey = "alias";
				} else {
					certKey = null;
				}
				// Only the first matching certificate is updated, and each name in
				// CERT_FIELD_NAMES takes cert's value for it.
				if (certKey != null && p12file.equals(c.get(certKey))) {
					for (String s : (List<String>) CertificateListActivity.CERT_FIELD_NAMES) {
						c.put(s, cert.get(s));
					}
					return;
				}
			}
		}
	}

	public final Map<String, String> findSiteByP12File(final String p12fn) {
		synchronized (sitesLock) {
			if (!sites.isEmpty() && !Utils.isEmpty(p12fn)) {
				for (final Map<String, String> site : sites) {
					final String p12file = site.get("p12file");
					// Both sides are trimmed, so a stored " vpn.p12" matches "vpn.p12".
					if (p12file != null && p12file.trim().equals(p12fn.trim())) {
						return site;
					}
				}
			}
		}
		return null;
	}

	public final Map<String, String> findSiteByName(String name) {
		synchronized (sitesLock) {
			for (final Map<String, String> site : sites) {
				// name must not be null, since equals is called on it, and a site with no name
				// never matches.
				if (name.equals(site.get("name"))) {
					return site;
				}
			}
		}
		return null;
	}


	public final boolean hasSite(String siteName) {
		synchronized (sitesLock) {
			for (final Map<String, String> site : sites) {
				if (siteName.equals(site.get("name"))) {
					return true;
				}
			}
		}
		return false;
	}

	public final Map<String, String> getSite(int index) {
		synchronized (sitesLock) {
			// Returns null both when there are no sites and when index is outside 0..size-1, and
			// logs which of the two applied.
			if (sites.isEmpty()) {
				L.debugWithException("no sites found", null);
				return null;
			} else {
				if (index < 0 || index >= sites.size()) {
					L.debugWithException("site requested is out of range", null);
					return null;
				}
				return sites.get(index);
			}
		}
	}

	public final List<Map<String, String>> getSites() {
		synchronized (sitesLock) {
			if (sites.isEmpty()) {
				L.debugWithException("no sites found", null);
				return null;
			}
			// Returns a read-only view of the live list, or null when it is empty, so callers must
			// check before iterating.
			return Collections.unmodifiableList(sites);
		}
	}

	public final int getSiteCount() {
		synchronized (sitesLock) {
			if (!sites.isEmpty()) {
				return sites.size();
			}
		}
		return 0;
	}


	@Override
	public final void onCreate() {
		super.onCreate();
		instance = this;
		appContext = getApplicationContext();

		// MAC of the first wlan0 interface; empty if it has no hardware address
		String mac = null;
		try {
			// Any exception in this block leaves mac null, which the fallback below then replaces.
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (nif.getName().equalsIgnoreCase("wlan0")) {
					byte[] macBytes = nif.getHardwareAddress();
					if (macBytes == null) {
						mac = "";
						break;
					}

					StringBuilder res = new StringBuilder();
					for (byte b : macBytes) {
						// Each byte is masked to 0..255 and written in hex without zero padding.
						// Example: bytes 0x0A and 0xFF give "a:ff" once the trailing colon is
						// removed.
						res.append(Integer.toHexString(b & 0xFF)).append(":");
					}

					if (res.length() > 0) {
						res.deleteCharAt(res.length() - 1);
					}
					mac = res.toString();
					break;
				}
			}
		} catch (Exception ex) {
			L.error("Failed to get wifi mac address", null);
		}

		// Reached when no wlan0 interface exists or an exception came before mac was set.
		if (mac == null) {
			mac = "02:00:00:00:00:00";
		}

		macAddress = mac;

		// appContext must already be set here, because the storage check is given it.
		ExecUtils.execute(new CheckStoragePermission(appContext));

		registerActivityLifecycleCallbacks(new AppActivityLifecycleHandler());

		// A Handler made with no arguments posts to this thread's looper, so the runnable runs
		// after onCreate returns.
		new Handler().post(new LifecycleRunnable(2, this));
	}

	/**
	 * Built once on first use, from appContext, which onCreate sets. The method is synchronized so
	 * callers share one controller.
	 */
	public final synchronized SyncController getSyncController() {
		if (syncController == null) {
			syncController = new SyncController(appContext);
		}
		return syncController;
	}

	public final void saveCertificates() {
		initPreferences();
		try {
			final JSONObject json = new JSONObject();
			// Starting from an empty array keeps "certificates" an array even with no entries, and
			// accumulate appends each certificate to it as a JSON object.
			json.put("certificates", new JSONArray());
			for (final Map<String, String> cert : certificates) {
				json.accumulate("certificates", new JSONObject(cert));
			}

			final String marshallString = json.toString();
			prefs.edit().putString("certInfo", marshallString).apply();
			L.debugWithException("saved cert info", null);
			// The verbose log replaces each run of hex tokens, such as "0x1f 0xab", with "*".
			L.verbose(marshallString.replaceAll("(0x[0-9a-f]+\\s?)+", "*"));
		} catch (JSONException e) {
			L.debugWithException("certificates save", e);
		}

	}

	public final void saveState() {
		saveSites();
		saveCertificates();
		// prefs is non-null by this point, because saveSites, called first, runs initPreferences.
		prefs.edit().putInt("debug", debugLevel).putInt("selectedSite", selectedSite).apply();
	}

	public final void saveSites() {
		initPreferences();
		try {
			final JSONObject json = new JSONObject();
			json.put("sites", new JSONArray());
			// The list is read under the lock that addSite changes it under.
			synchronized (sitesLock) {
				for (final Map<String, String> site : sites) {
					json.accumulate("sites", new JSONObject(site));
				}
			}

			final String marshallString = json.toString();
			prefs.edit().putString("siteInfo", marshallString).apply();
			if (json.length() > 0) {
				L.debugWithException("saved site info", null);
				L.verbose(json.toString(2));
			}
		} catch (JSONException e) {
			L.debugWithException("site save", e);
		}
	}

	public final void setSelectedSite(int index) {
		selectedSite = index;
		// Needs prefs to be set already, because initPreferences is not called here.
		prefs.edit().putInt("selectedSite", this.selectedSite).apply();
	}

}
