/*
 * Runs one VPN connect attempt for a site as a short-lived screen and reports the outcome to its
 * caller through the result intent. onCreate reads the site and credentials from the launch intent
 * and starts at once, or waits for a disconnected status while the controller is still starting
 * up. startConnecting checks the certificate and, when the site has no CA certificate, fetches one
 * with a verify request. prepareVpnAndConnect then obtains VPN consent and connectVpn sends the
 * connect request. Replies arriving in onCccReply drive the rest: storing session data, showing a
 * final message, answering a certificate-password policy with dialog 8, or finishing.
 * requestPending, the dialog fields and finalMessage are shared between these callbacks and saved
 * across recreation.
 */
package com.velrino.VPN;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.data.AuthRealm;
import com.velrino.VPN.data.AuthSchemeInfo;
import com.velrino.VPN.data.AuthenticationMethod;
import com.velrino.VPN.utils.CertUtils;
import com.velrino.VPN.utils.PasswordUtils;

import java.io.Serializable;
import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the SyncController's OS-disconnect and status-change listener in onCreate
 * and drops those registrations in finishWithDetails and onDestroy; CCC replies and errors arrive
 * through onCccReply and onCccError, which also pass them on to the base class's versions.
 */
public class ConnectingTaskActivity extends BaseActivity
								implements SyncController.OnOSDisconnectListener, SyncController.OnCCCReplyListener, SyncController.OnStatusChangeListener {

	/**
	 * Value of both opaque and type in a reply carrying no information; onCccReply ignores a reply
	 * with both at NONE and status false.
	 */
	public static final int NONE = 0;

	/**
	 * Set while the system VPN consent screen opened with request code 0 is up; onActivityResult
	 * connects only when this is set and the result is OK.
	 */
	public boolean vpnPrepareRequested = false;
	public int siteId = -1;
	/**
	 * Credentials from the launch intent; password feeds certificate loading and the connect,
	 * while a present response is sent instead of a connect.
	 */
	public char[] password, response;
	public String user;
	/**
	 * Copy of the password made by prepareVpnAndConnect so connectVpn can still use it after the
	 * consent screen returns; set back to null once the connect is sent.
	 */
	public char[] cachedPassword = null;
	public int factorNumber;
	/**
	 * True from sending a request until its reply or error arrives; while true a DISCONNECTED
	 * status does not finish the screen, and it is saved and restored across recreation.
	 */
	public boolean requestPending;
	/**
	 * Set when the screen opens while the controller is STARTING_UP, so the first DISCONNECTED
	 * status starts the connect instead of finishing.
	 */
	public boolean startAfterDisconnect = false;
	public Dialog disconnectingDialog = null;
	public AlertDialog passwordDialog = null;
	/**
	 * Text shown in dialog -99 after the connect reply; it is set only when the response reply
	 * reports status 1 with a challenge.
	 */
	public char[] finalMessage = null;
	/**
	 * Connect reply's status, passed to finishWithStatus when dialog -99's OK is pressed.
	 */
	public boolean finalContinue = false;
	/**
	 * Data of the last type 20 reply, or the whole restored state after recreation;
	 * updateSiteAndContinue sends it with command 23, and onSaveInstanceState copies its cn,
	 * cacert, fingerprint and reasons.
	 */
	public Bundle lastBundle = null;
	/**
	 * Set when reply 19's policy is STRONGER_PASSWORD; dialog 8 then shows the old-password row
	 * and uses the old password as the key to reopen the certificate file.
	 */
	public boolean changePassword;

	/**
	 * Forwards to the two-argument overload so dialog setup lives in one place for both callback
	 * forms.
	 */
	@Override
	public final void onPrepareDialog(int id, Dialog dialog, Bundle b) {
		onPrepareDialog(id, dialog);
	}
	
	/**
	 * Returns -2 when either date is missing, -1 before notBefore, 1 after notAfter and 0
	 * otherwise; with notBefore yesterday and notAfter tomorrow it returns 0. Date.before and
	 * Date.after are strict, so a time equal to either bound counts as valid.
	 */
	public static int checkCertificateValidity(Map<String, String> certInfo) {
		Date before = Certificate.getNotBefore(certInfo);
		Date after = Certificate.getNotAfter(certInfo);
		
		if (before == null || after == null)
			return -2;
						
		Date now = new Date(System.currentTimeMillis());
		
		if (now.before(before))
			return -1;
		
		if (now.after(after))
			return 1;
		
		return 0;
	}
	
	
	/**
	 * Legacy sites with an auth value answer directly, "c" or "t" meaning a certificate is needed.
	 * New-style sites ask the selected realm, except that a realm whose only scheme is user-select
	 * defers to the JSON in chosen_factor. A site with neither a realm nor auth is logged and
	 * treated as not needing one; for example a non-legacy site with auth "c" and no
	 * selected_realm returns true.
	 */
	public static boolean requiresCertificate(Map<String, String> site) {
		// Check whether site requires a certificate
        final String authMethod = site.get("auth");
		
		if (MainHandler.isLegacy(site) && authMethod != null) {
			return authMethod.equals("c") || authMethod.equals("t");
		}
		
		// New style site
		if (site.containsKey("selected_realm")) {
			AuthRealm selectedRealm = com.velrino.VPN.data.Utils.selectRealm(site);
			if (selectedRealm != null &&
					(selectedRealm.authSchemes.length == 1) &&
					(selectedRealm.authSchemes[0].type == AuthenticationMethod.AUTH_METHOD_USER_SELECT) &&
					site.containsKey("chosen_factor")) {
				// Unparsable chosen_factor JSON counts as not needing a certificate.
				try {
					AuthenticationMethod authSchemeType = AuthSchemeInfo.fromJSONObject(new JSONObject(site.get("chosen_factor"))).type;
					return authSchemeType == AuthenticationMethod.AUTH_METHOD_CERTIFICATE;
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			} else if (selectedRealm != null) {
				return selectedRealm.hasCertificate();
			} else {
				return false;
			}
		} else if (authMethod != null) {
			return authMethod.equals("c") || authMethod.equals("t");
		} else {
			L.error("ConnectingTaskActivity: no AUTH and no SELECTED_REALM", null);
			return false;
		}
	}
	
	/**
	 * Callback for SyncController: pending on receiving regular status change
	 */
	@Override
	public final void onStatusChanged(VPNStatus status) {
		// Only DISCONNECTED matters here; other statuses are logged while the screen waits for a
		// CCC reply.
		if (status == VPNStatus.DISCONNECTED) {
			if (startAfterDisconnect) {
				startAfterDisconnect = false;
				// Clearing the flag first makes this deferred start happen once, even if more
				// DISCONNECTED statuses follow.
				startConnecting();
			} else if (!requestPending && (errorDialog == null || !errorDialog.isShowing())) {
				// An error dialog that is up ends the screen when the user presses OK.
				if (disconnectingDialog != null) {
					disconnectingDialog.dismiss();
					disconnectingDialog = null;
		 		}
				if (passwordDialog != null) {
					passwordDialog.dismiss();
					passwordDialog = null;
				}
				finishWithStatus(false);
			}
		} else {
			L.debugWithException("ConnectingTaskActivity: got status update: " + status.toString() + ". Waiting for ccc reply", null);
		}
	}

	/*
	 * Called when the OS disconnects the VPN
	 */
	@Override
	public final void onOsDisconnect() {
		finishWithStatus(false);		
	}
	
	/*
	 * CCCReply callback handler
	 */
	@Override
	public final void onCccReply(int opaque, int type, boolean status, Bundle data) {
		// The guard returns before requestPending is cleared, so an empty reply leaves an
		// outstanding request waiting.
		if (opaque == NONE && type == NONE && !status) {
			L.warning("In ConnectingTaskActivity::onCCCReply(): called with empty params", null);
			return;
		}
		requestPending = false;
		L.debugWithException("In ConnectingTaskActivity::onCCCReply(): got opaque = " + opaque + ", type = " + type + ", status = " + status, null);

		// opaque 1 marks the verify request sent by startConnecting when the site has no CA
		// certificate; it is handled before the type switch, whatever its type.
		if (opaque == 1) {
			// The verify is over, so the connect below may be sent.
			super.onCccReply(opaque, type, status, data);
			// CA certificate retrieved: store it if it matches the site, then connect
			if (siteDetails.get("fingerprint") != null && siteDetails.get("fingerprint")
					.equals(data.getString("fingerprint"))
					&& siteDetails.get("cn") != null && siteDetails.get("cn")
					.equals(data.getString("cn"))) {
				siteDetails.put("cacert", data.getString("cacert"));
			}
			prepareVpnAndConnect(password);
			return;
		}
		
		switch (type) {
		// Kept for updateSiteAndContinue and onSaveInstanceState before the base class handles the
		// reply.
		case 20:
			lastBundle = data;
			super.onCccReply(opaque, type, status, data);
			return;				
			
		case 5:
			// The connect's command ends here, so the next connect may be sent.
			super.onCccReply(opaque, type, status, data);
			if (data != null && siteDetails != null) {
				// Bundle getters return 0 or false for absent keys, so a reply without these
				// fields stores expiration 0 and takes the not-required branch.
				siteDetails.put("expiration", Long.toString(data.getLong("expiration")));
				long sessionStart = data.getLong("session_start");
				// A zero start time is replaced with the current time in whole seconds; for
				// example 5000 ms becomes "5".
				if (sessionStart == 0)
					sessionStart = System.currentTimeMillis()/1000;
				siteDetails.put("session_start", Long.toString(sessionStart));
				// Password policy fields are stored and state saved only when the gateway requires
				// a certificate password; otherwise a previous "true" is reset to "false" without
				// saving.
				if (data.getBoolean("cert_pass_req")) {
					siteDetails.put("cert_pass_req", "true");
					siteDetails.put("cert_pass_alphanum", Boolean.toString(data.getBoolean("cert_pass_alphanum")));
					siteDetails.put("cert_pass_min_len", Integer.toString(data.getInt("cert_pass_min_len")));
					siteDetails.put("cert_pass_min_complex", Integer.toString(data.getInt("cert_pass_min_complex")));
					applicationManager.saveState();
				} else if ("true".equals(siteDetails.get("cert_pass_req"))) {
					siteDetails.put("cert_pass_req", "false");
				}
			}
			// With a final message pending, the result waits for the OK of dialog -99, which
			// finishes with the status kept in finalContinue.
			if (finalMessage != null) {
				if (this.disconnectingDialog != null) {
					this.disconnectingDialog.dismiss();
					this.disconnectingDialog =  null;
				}

				showDialog(-99);
				finalContinue = status;
			} else {
				finishWithStatus(status);
			}
			return;
			
		// A type 10 reply ends the attempt as a failure.
		case 10:
			finishWithStatus(false);
			return;
			
		// A type 11 reply also dismisses a progress dialog left showing disconnecting before
		// failing.
		case 11:
			if (this.disconnectingDialog != null) {
				this.disconnectingDialog.dismiss();
				this.disconnectingDialog =  null;
			}
			finishWithStatus(false);
			return;
			
		case 12:
			// The connect's command ends here from this screen's side, so the final message's 99
			// may be sent.
			super.onCccReply(opaque, type, status, data);
			// Status 1 means another round: the final message is fetched with command 99 and shown
			// after the connect reply. Any other value finishes successfully, returning the
			// challenge and this status to the caller.
			int upgrade = data.getInt("status");
			if (upgrade == 1) {
				// A message without text leaves finalMessage null, so the connect's reply finishes at once.
 				final char[] fmsg = data.getString("challenge") == null ? null : data.getString("challenge").toCharArray();
				// Posted to the current thread's looper, so the 99 request is sent only after this
				// callback and the base class's handling have returned.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						// Progress opaque 2 lets the user cancel the 99 request as with a connect;
						// if it cannot be sent the screen finishes.
						if (!showProgress(R.string.connecting, R.string.connectfailed, 2, 99, false, null, null, true)) {
							finishWithStatus(false);
						} else {
							requestPending = true;
						}
						finalMessage = fmsg;
					}
				});
			} else {
				finishWithDetails(true, data.getString("challenge"), upgrade, 0);
			}
			return;

		case 19:
			// The connect's command ends here from this screen's side, so dialog 8 may send 19.
			super.onCccReply(opaque, type, status, data);
			if (data.getBoolean("cert_pass_req")) {
				siteDetails.put("cert_pass_req", "true");
				siteDetails.put("cert_pass_alphanum", Boolean.toString(data.getBoolean("cert_pass_alphanum")));
				siteDetails.put("cert_pass_min_len", Integer.toString(data.getInt("cert_pass_min_len")));
				siteDetails.put("cert_pass_min_complex", Integer.toString(data.getInt("cert_pass_min_complex")));
			}
			// password_policy is an index into Constants.policyCompliance; the ordinal of
			// STRONGER_PASSWORD turns on changePassword, any in-range value shows dialog 8, and an
			// out-of-range value is only logged.
			int policyCompliance = data.getInt("password_policy");
			Constants.policyCompliance compliance[] = Constants.policyCompliance.values();
			if (policyCompliance >= 0 && policyCompliance < compliance.length) {
				if (compliance[policyCompliance] == Constants.policyCompliance.STRONGER_PASSWORD)
					changePassword = true;
				showDialog(8);
			} else {
				L.error("In ConnectingTaskActivity: got illegal value in POLICY_COMPLIANCE, password_policy=" + Integer.toString(policyCompliance), null);
			}
			return;

		default:
			// Names the type from Constants.commandNames only when it indexes that array,
			// otherwise prints the number.
			L.debugWithException("In ConnectingTaskActivity: got an unexpected reply with type " + (type >= 0 && type < Constants.commandNames.length ? Constants.commandNames[type] : Integer.toString(type)), null);
			finishWithStatus(false);
			return;
		}
	}
	
	/*
	 * CCCError callback handler
	 */
	@Override
	public final void onCccError(int opaque, String error, String extra) {	
		L.debugWithException("In Connecting task activity::onCCCError(): " + error, null);

		// Matched by substring: an expired certificate finishes as a failure, and changed login
		// options finish with error code 201 for the caller; other errors are left to the base
		// class.
		if (error != null) {
			if (error.contains("SSL error - a certificate has expired")) {
				finishWithStatus(false);
			} else if (error.contains("Login options on gw have changed")) {
				finishWithDetails(false, null, 0, 201);
			}
		}
		
		// Runs even after the finishes above, and clears requestPending for every error.
		super.onCccError(opaque, error, extra);
		requestPending = false;
	}

	/*
	 * Callback for cancelling the progress dialog
	 */
	@Override
	public final void onProgressCancel(Dialog dialog, View view, int opaque) {
		// Only the progress types 2 and 3, used for connecting and for sending a response, can be
		// cancelled. The dialog then stays up showing "disconnecting" and is kept in
		// disconnectingDialog so a later status or reply can dismiss it.
		switch (opaque) {
		case 2:
		case 3:
			cancelCommand(false);
			TextView progressText = (TextView)dialog.findViewById(R.id.progress_dialog_message);
			progressText.setText(R.string.disconnecting);
			progressText.setSingleLine();
			view.setVisibility(View.GONE);
			progressText.requestLayout();
			this.disconnectingDialog = dialog; 
			break;
			
		default:
			return;
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		L.debugWithException("In ConnectingTaskActivity::onActivityResult(): got request = " + requestCode + 
				"with result = " + resultCode, null);

		// Request code 0 is the VPN consent screen started by prepareVpnAndConnect; a refusal, or
		// a result with no consent pending, breaks out to the failure finish below.
		switch (requestCode) {
		case 0:
			if (vpnPrepareRequested && resultCode == RESULT_OK) {
				vpnPrepareRequested = false;
				connectVpn();
				return;
			}
			break;

			
		// Request 20 ends the screen only when its result is not OK.
		case 20:
			if (resultCode != RESULT_OK)
				finishWithStatus(false);
			return;
		
		// Unknown codes are logged and leave the screen running.
		default:
			L.debugWithException("Unknown request code " + requestCode, null);
			return;
		}
				
		finishWithStatus(false);
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Any dialog button routed to this listener, such as the error dialog's OK, ends the
		// attempt as a failure after the base class handles it.
		super.onClick(dialog, which);
		finishWithStatus(false);
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		applicationManager = (ApplicationManager)getApplication();
		// Listeners are registered before the connect starts, so status and OS-disconnect events
		// during it reach this screen.
		applicationManager.getSyncController().setOsDisconnectListener(this);
		applicationManager.getSyncController().setStatusChangeListener(this);
		
		final Intent launch = getIntent();
		siteId = launch.getIntExtra("siteID", -1);
		// siteDetails may be null for an unknown id; startConnecting then finishes with failure
		// unless a response is being sent.
		siteDetails = applicationManager.getSite(siteId);
		
		user = launch.getStringExtra("user");
		// A missing user becomes empty, which connectVpn treats as no user for auth "p" sites.
		if (user == null)
			user = "";
		char[] response = launch.getCharArrayExtra("response");
		this.response = response;
		this.password = launch.getCharArrayExtra("password");
		factorNumber = launch.getIntExtra("factor_number", 0);
		// Only whether response and password are present is logged, never their contents.
		L.verbose(String.format(Locale.US, "ConnectingTaskActivity::onCreate(): user=%s, response=%s, password=%s, factor=%d", user, (response == null) ? "null" : "not null", (password == null) ? "null" : "not null", factorNumber));
		
		// On a fresh start the connect begins at once unless the controller is still STARTING_UP,
		// in which case onStatusChanged starts it on the next DISCONNECTED.
		if (!this.stateRestored) {
			VPNStatus current = applicationManager.getSyncController().getStatus();
			if (current != VPNStatus.STARTING_UP) {
				this.startAfterDisconnect = false;
				startConnecting();
				return;
			}
			startAfterDisconnect = true;
		} else {
			// Restore saved state
			lastBundle = savedInstanceState;
			// The restored state continues the earlier attempt, so no new request is sent here.
			finalMessage = savedInstanceState.getCharArray("final_msg");
			changePassword = savedInstanceState.getBoolean("change_password");
			requestPending = savedInstanceState.getBoolean("outstanding_request");
			// The saved site map is used only when the application no longer has the site, and
			// only if it deserializes to a Map.
			if (siteDetails == null && savedInstanceState.containsKey("siteBundle")) {
				Serializable siteBundle = savedInstanceState.getSerializable("siteBundle");
				if (siteBundle instanceof Map) {
					siteDetails = (Map<String, String>)siteBundle;
				}
			}
		}
	}

	@Override
	public final Dialog onCreateDialog(int id) {
		Dialog diag;
		AlertDialog.Builder builder;

		// Dialog 8 asks for a certificate password; passwordDialog keeps it so onStop and
		// onStatusChanged can dismiss it.
		if (id == 8) {
			final View setCertPassword = View.inflate(this, R.layout.set_password, null);
			
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_set_password)
				   .setCancelable(false).setView(setCertPassword);
			diag = passwordDialog = builder.create();
			// onPrepareDialog looks up the content's views, so the content is made now.
			diag.create();
			
			return diag;
		}
		
		// Dialog -99 shows finalMessage; its title and message start empty and onPrepareDialog
		// fills in the message.
		if (id == -99) {
			
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(false)
					.setTitle("")
					.setMessage("")
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							// The message characters are wiped before finishing with the connect
							// reply's status.
							PasswordUtils.wipe(finalMessage);
							finishWithStatus(finalContinue);
						}
					});
			diag = builder.create();
			return diag;
		}
		
		return super.onCreateDialog(id);
	}
	
	@Override
	public final void onDestroy() {
		if (applicationManager != null) {
			SyncController controller = applicationManager.getSyncController();
			// A listener is cleared only if it is still this screen, so a registration made by a
			// newer screen is kept.
			if (controller.osDisconnectListener == this)
				controller.osDisconnectListener = null;
			SyncController controller1 = applicationManager.getSyncController();
			if (controller1.statusChangeListener == this)
				controller1.statusChangeListener = null;
		}
		super.onDestroy();
	}
	
	@Override
	public final void onPrepareDialog(int id, Dialog dialog) {
		
		if (id == 8) {
			final TextView setPasswordMessage = (TextView)dialog.findViewById(R.id.set_password_message);
			final Button setCertPasswordOk = (Button)dialog.findViewById(R.id.set_password_ok);
			// Captured when the dialog is prepared, so the OK handler uses the changePassword
			// value of that moment.
			final boolean passwordNeeded = changePassword;

			final StringBuilder sb = new StringBuilder();
			final Resources res = getResources();
			if (changePassword) {
				sb.append(res.getString(R.string.change_cert_password));
				dialog.findViewById(R.id.set_password_old_password_row).setVisibility(View.VISIBLE);
			} else
				sb.append(res.getString(R.string.site_req_cert_pass));
			sb.append('\n');
			// The policy text comes from the stored site fields; for example min_len "8", alphanum
			// "true" and min_complex "2" give the prefix with 8, the alphanumeric line and the
			// complexity line with 2, while min_complex "0" leaves out the last line.
			sb.append(String.format(res.getString(R.string.password_policy_prefix), siteDetails.get("cert_pass_min_len")));
			if ("true".equals(siteDetails.get("cert_pass_alphanum"))) {
				sb.append(res.getString(R.string.password_policy_alpha));
				sb.append('\n');
			}
			if (Integer.decode(siteDetails.get("cert_pass_min_complex")) > 0) {
				sb.append(String.format(res.getString(R.string.password_policy_complex), siteDetails.get("cert_pass_min_complex")));
				sb.append('\n');
			}
			
			setPasswordMessage.setText(sb.toString());
			
			EditText et = (EditText)(dialog.findViewById(R.id.set_password_password2_input_edit));
			
			et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					
					// Key events other than ACTION_DOWN are ignored so one Enter press clicks OK
					// once; editor actions without a key event click it directly.
					if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
						return false;						
					}
					setCertPasswordOk.performClick();
					
					return true;
				}
			});
			
			setCertPasswordOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					final EditText oldPasswordInput = (EditText)(dialog.findViewById(R.id.set_password_old_password_input_edit));
					final EditText password1Input = (EditText)(dialog.findViewById(R.id.set_password_password_input_edit));
					final EditText password2Input = (EditText)(dialog.findViewById(R.id.set_password_password2_input_edit));
					final TextView errText = (TextView)(dialog.findViewById(R.id.set_password_error_text));
					char[] oldPassword = PasswordUtils.concatChars(oldPasswordInput.getText());
					char[] password1 = PasswordUtils.concatChars(password1Input.getText());
					char[] password2 = PasswordUtils.concatChars(password2Input.getText());
					
					// When changing the password the old one must be non-empty, since it is the
					// key used to reopen the certificate file.
					if (passwordNeeded && (oldPassword.length == 0)) {
						errText.setText(String.format(getString(R.string.error_empty_password), "Old password"));
						errText.setVisibility(View.VISIBLE);
						return;
					}
					
					// The new password must be non-empty, typed the same twice and pass
					// PasswordUtils.checkPassword against the site's policy before the file is
					// touched.
					if (password1.length > 0 && Arrays.equals(password2, password1)) {
						if (PasswordUtils.checkPassword(password1, siteDetails)) {
							char[] salt;
							errText.setVisibility(View.GONE);
							
							Map<String, String> certificate = applicationManager.findCertificate(siteDetails.get("p12file"));
							if (certificate == null) {
								L.error("In ConnectingTaskActivity: failed to get certificate info", null);
								return;
							}
							
							Arrays.fill(password2, '\0');

							boolean passwordSet = true;
							
							// The current key is either the old password typed by the user or one
							// derived from the device id and the certificate's stored
							// cert_pass_salt.
							if (passwordNeeded)
								salt = oldPassword;
							else
								salt = PasswordDerivation.derivePassword(Utils.getDeviceId(ConnectingTaskActivity.this), Utils.hexStringToBytes(certificate.get("cert_pass_salt")), false);
							// Certificate.recode returns 0 on success; only then is the stored
							// salt removed, cert_pass_req set on the certificate and state saved.
							if (salt != null && salt.length > 0) {
								/* Recode PKCS#12 file */
								int rc = Certificate.recode(siteDetails.get("p12file"), salt, password1);
								if (rc != 0) {
									L.error("In ConnectingTaskActivity: failed to re-encrypt the p12 file. rc = " + Integer.toString(rc), null);
									passwordSet = false;
								} else {
									certificate.remove("cert_pass_salt");
									certificate.put("cert_pass_req", "true");
									applicationManager.saveState();
								}
							} else {
								L.error("In ConnectingTaskActivity: certificate salt is invalid for certificate #" + Integer.toString(applicationManager.indexOfCertificate(siteDetails.get("p12file"))), null);
								passwordSet = false;
							}

							dialog.dismiss();
							// Answered here, so onStop sends no second answer.
							passwordDialog = null;
							// Secrets are overwritten once used, whether or not the recode worked.
							Arrays.fill(password1, '\0');
							PasswordUtils.wipe(salt);
							Arrays.fill(oldPassword, '\0');
							// The outcome goes back as command 19 with continue set to
							// passwordSet, under cancellable progress opaque 2.
							Bundle params = new Bundle();
							params.putBoolean("continue", passwordSet);
							if (showProgress(R.string.connecting, R.string.connectfailed, 2, 19, false, null, params, true))
								requestPending = true;

						} else {
							errText.setText(R.string.password_doesnt_comply);
							errText.setVisibility(View.VISIBLE);
						}
					} else {
						errText.setText(R.string.passwordsDoNotMatch);
						errText.setVisibility(View.VISIBLE);
					}
					// Both new-password fields are cleared after every attempt that gets past the
					// old-password check, including a successful one.
					password1Input.setText("");
					password2Input.setText("");
				}
			});
			return;
		}
		
		// CharBuffer.wrap gives the message as a CharSequence view over the array, without making
		// a String copy.
		if (id == -99) {
			((AlertDialog)dialog).setMessage(CharBuffer.wrap(finalMessage));
			return;
		}
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// The fields of the last type 20 reply are saved as top-level keys; after recreation
		// onCreate uses the whole restored bundle as lastBundle, where these keys are found again.
		if (lastBundle != null) {
			outState.putString("cn", lastBundle.getString("cn"));
			outState.putString("cacert", lastBundle.getString("cacert"));
			outState.putString("fingerprint", lastBundle.getString("fingerprint"));
			outState.putString("reasons", lastBundle.getString("reasons"));
		}
		outState.putCharArray("final_msg", finalMessage);
		outState.putBoolean("change_password", changePassword);
		outState.putBoolean("outstanding_request", requestPending);
		if (siteDetails != null) {
			// The site map is saved so onCreate can restore it if the application no longer has
			// the site.
			outState.putSerializable("siteBundle", (HashMap<String, String>)siteDetails);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public final void onStop() {
		super.onStop();
		// On a configuration change the dialog is left for the new instance; any other stop with
		// dialog 8 still up answers command 19 with continue false, showing no progress.
		if (!isChangingConfigurations()) {
			if (passwordDialog != null) {
				passwordDialog.dismiss();
				passwordDialog = null;
				Bundle bundle = new Bundle();
				bundle.putBoolean("continue", false);
				if (!showProgress(R.string.noprogress, R.string.noerrormsg, 0, 19, false, null, bundle, false)) {
					L.error("In ConnectingTaskActivity: failed to disconnect", null);
				} else
					requestPending = true;
			}
		}
	}
	
	@Override
	public final void updateSiteAndContinue() {
		L.debugWithException("In ConnectingTaskActivity::updateSiteAndContinue()", null);
        super.updateSiteAndContinue();  
        // Sends command 23 with the data of the last type 20 reply under progress opaque 0, which
        // onProgressCancel does not let the user cancel.
        if (showProgress(R.string.connecting, R.string.connectfailed, 0, 23, false, siteDetails.get("name"), lastBundle, true)) {
        	requestPending = true;
        }
		
	}
	
	/**
	 * The password is copied into cachedPassword because connectVpn may run later, from
	 * onActivityResult, after the consent screen. VpnService.prepare returns null when consent is
	 * already given, so the connect is sent directly; otherwise its intent is started with request
	 * code 0.
	 */
	public final void prepareVpnAndConnect(final char[] password) {
		if (password != null) {
			cachedPassword = new char[password.length];
			System.arraycopy(password, 0, cachedPassword, 0, password.length);
		}
		
		Intent vpnprepare = VpnService.prepare(applicationManager);
		if (vpnprepare != null) {
			startActivityForResult(vpnprepare, 0);
			vpnPrepareRequested = true;
		} else {
			connectVpn();
		}
	
	}
	
	/**
	 * Builds the connect request and sends it as command 5. New-style sites take their scheme from
	 * the intent's current_factor JSON; a parse failure leaves authScheme null, and the request
	 * then falls back to the legacy auth setting.
	 */
	public final void connectVpn() {
		
		AuthSchemeInfo authScheme = null;
		boolean newStyleAuth = false;
		if (!MainHandler.isLegacy(siteDetails) && siteDetails.containsKey("selected_realm")) {
			newStyleAuth = true;
			String currentFactor = getIntent().getStringExtra("current_factor");
		    try {
		        authScheme = AuthSchemeInfo.fromJSONObject(new JSONObject(currentFactor));
		    } catch (Throwable e) {
		        L.error("doConnectVpnApproved: failed parsing <" + currentFactor + "> EXCEPTION <" + e + ">", null);
		    }
		}
		
		Bundle data = Requests.constructConnectRequest(siteDetails, applicationManager, authScheme);
        String passwordKey = null;
        
        if (newStyleAuth && (authScheme != null)) {
        	// The copied password is preferred, falling back to the launch password when no copy
        	// exists.
        	final char[] password = (cachedPassword != null) ? cachedPassword : this.password;
        	final AuthenticationMethod authMethod = authScheme.type;
        	
            // Password-like schemes send the value as password, a certificate scheme sends it as
            // p12pass only when one exists, and an identity-provider scheme sends an empty array;
            // the realm chosen by the caller goes in login_opt.
            if (authMethod == AuthenticationMethod.AUTH_METHOD_PASSWORD || 
                authMethod == AuthenticationMethod.AUTH_METHOD_SECURE_ID ||
                authMethod == AuthenticationMethod.AUTH_METHOD_SMS ||
                authMethod == AuthenticationMethod.AUTH_METHOD_USERNAME_ONLY) {
                data.putCharArray("password", password);
            }
            else if (authMethod == AuthenticationMethod.AUTH_METHOD_CERTIFICATE) {
                if (password != null)
                    data.putCharArray("p12pass", password);
            }
            else if (authMethod == AuthenticationMethod.AUTH_METHOD_IDENTITY_PROVIDER) {
                // Identity provider login gets an empty password
                data.putCharArray("password", new char[0]);
            }
            data.putString("login_opt", getIntent().getStringExtra("selected_realm"));
        } else {
            // Legacy and unparsed cases map auth "p" to password and "c" to p12pass, using
            // cachedPassword in both; other auth values send no secret.
            final String authSetting = siteDetails.get("auth");
            if ("p".equals(authSetting))
                passwordKey = "password";
            else if ("c".equals(authSetting))
                passwordKey = "p12pass";
            if (passwordKey != null)
                data.putCharArray(passwordKey, cachedPassword);
        }
        
    	// The user name goes with any parsed scheme except a new-style identity-provider login;
    	// without a scheme it is sent only for auth "p" and only when non-empty.
    	if (authScheme != null) {
    		if (!newStyleAuth || authScheme.type != AuthenticationMethod.AUTH_METHOD_IDENTITY_PROVIDER)
    			data.putString("user", user);
    	} else if ("p".equals(siteDetails.get("auth"))) {
    		if (!TextUtils.isEmpty(user))
    			data.putString("user", user);
    	}
		L.debugWithException("doConnectVpnApproved: Connect " + Utils.bundleToString(data), null);
		// Progress opaque 2 makes the connect cancellable; the copy is dropped right after
		// sending, whether or not the send succeeded.
		boolean rc = showProgress(R.string.connecting, R.string.connectfailed, 2, 5, true, siteDetails.get("name"), data, true);
		cachedPassword = null;
		if (!rc)
			finishWithStatus(false);
		else
			requestPending = true;
	}
	
	public final void finishWithStatus(boolean ok) {
		finishWithDetails(ok, null, 0, 0);
	}
	
	/**
	 * Reports to the caller with RESULT_OK in every case, marking failure with the disconnect
	 * extra instead. For example finishWithDetails(false, null, 0, 201) returns disconnect 1 and
	 * error_code 201, while success returns challenge and status. Listeners are cleared here too,
	 * so no later callback reaches a finishing screen.
	 */
	public final void finishWithDetails(boolean ok, String challenge, int status, int errorCode) {
		Intent i = new Intent();
		if (!ok) {
			// Case connection failure
			i.putExtra("disconnect", 1);
		} else {
			i.putExtra("challenge", challenge);
			i.putExtra("status", status);
		}
		if (errorCode != 0) {
			i.putExtra("error_code", errorCode);
		}
		setResult(RESULT_OK, i);
		
		if (applicationManager != null) {
			SyncController controller = applicationManager.getSyncController();
			if (controller.osDisconnectListener == this)
				controller.osDisconnectListener = null;
			SyncController controller1 = applicationManager.getSyncController();
			if (controller1.statusChangeListener == this)
				controller1.statusChangeListener = null;
		}
		finish();		
	}

	public final void startConnecting() {
		
		// For example factor_number 2 with password set and response null sends that password with
		// command 12.
		if (factorNumber > 0 && response == null) {
			// For a later factor, the password is sent as the response
			response = (cachedPassword == null) ? password : cachedPassword;
		}
		
		boolean rc;
		
		// A response goes out as command 12 under progress opaque 3 and skips the certificate and
		// CA checks; its reply is handled by case 12 of onCccReply.
		if (response != null) {
			L.debugWithException("In ConnectingTaskActivity::startConnecting(): got response", null);
			Bundle data = new Bundle();
			data.putCharArray("response", response);
			rc = showProgress(R.string.connecting, R.string.connectfailed, 3, 12, false, siteDetails == null ? null : siteDetails.get("name"), data, true);
			if (!rc) {
				finishWithStatus(false);
				return;
			}
			requestPending = true;
			return;
		}
		
		L.debugWithException("In ConnectingTaskActivity::startConnecting(): regular", null);
		
		if (siteDetails == null) {
			finishWithStatus(false);
			return;
		}

		// Certificate problems show error dialog 0 and return; the screen then ends when the user
		// presses OK.
		if (requiresCertificate(siteDetails)) {
			Map<String, String> certInfo = applicationManager.findCertificate(siteDetails.get("p12file"));
			if (certInfo == null) {
				L.error("In ConnectingTaskActivity.checkCertificate(): failed to get certificate info", null);
				errorMessage = getString(R.string.err_failed_open_certificate);
				showDialog(0);
				return;
			}
			
			L.debugWithException("====== " + certInfo.get("type") + " ======", null);
			Map<String, String> certDetails = certInfo;
			// PKCS#12 entries are read from the file with the password; other types use the stored
			// info as it is.
			if (certInfo.get("type").equals("pkcs#12"))
				certDetails = CertUtils.certInfoFromFile(certInfo.get("p12file"), password);
			
			if (certDetails == null) {
				L.error("In ConnectingTaskActivity.checkCertificate(): failed to load certificate details from file=" + certInfo.get("p12file"), null);
				errorMessage = getString(R.string.err_failed_open_certificate);
				showDialog(0);
				return;
			}
			
			int validity = checkCertificateValidity(certDetails);
			L.debugWithException("In ConnectingTaskActivity::checkCertificate() cert validity returned : " + validity, null);
			switch (validity) {
			case 0:
				break;
				
			case -1:
				errorMessage = getString(R.string.err_certificate_not_yet_valid);
				showDialog(0);
				return;

			case 1:
				errorMessage = getString(R.string.err_certificate_expired);
				showDialog(0);
				return;

			case -2:
				errorMessage = getString(R.string.err_parsing_certificate_date);
				showDialog(0);
				return;

			default:
				L.error("In ConnectingTaskActivity.checkCertificate(): unexpected return value from checkCertificateValidity() rc = " + Integer.toString(validity), null);
				showDialog(0);
				return;
			}
		}

		final Map<String, String> site = siteDetails;
		final Runnable connect = new Runnable() {
			public void run() {
				prepareVpnAndConnect(password);				
			}
		};
		
		// A site without a CA certificate first sends verify command 6 with host and port under
		// opaque 1, and connecting continues in onCccReply; if the service is busy a toast is
		// shown and the screen stays open.
		if (Utils.isEmpty(site.get("cacert"))) {
			Bundle b = new Bundle();
			b.putString("host", site.get("host"));
			b.putString("port", site.get("port"));
			if (!showProgress(R.string.verifying, R.string.verifyfailed, 1, 6, true, siteDetails.get("name"), b, false)) {
				Toast.makeText(this, "Service is handling another request", Toast.LENGTH_LONG).show();
				return;
			}
			requestPending = true;
			return;
		}
		
		((ApplicationManager)this.getApplication()).setSelectedSite(siteId);
		// With a CA certificate present, the site is marked selected and the connect begins at
		// once.
		connect.run();
	}
}
