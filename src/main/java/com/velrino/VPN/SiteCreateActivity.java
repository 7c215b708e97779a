/*
 * Drives the creation of a VPN site from a host typed by the user, from a scanned QR code, or from
 * a URI handed in by another application, and ends by adding the site to the ApplicationManager
 * and opening the main screen. createSiteFromUri fills the inherited siteDetails map and sends the
 * verify command. onCccReply then checks the server's trust, the URI fingerprint and the match
 * result, and either opens the trust screen or continues with requestRealms. onRealmsReceived and
 * authMethodChosen choose between the key chain picker, enrolment, the certificate list or direct
 * saving in finishSiteCreation. Child screens report back through onActivityResult by request
 * code, and the shared fields and CreateSiteState survive recreation through onSaveInstanceState
 * and onCreate.
 */
package com.velrino.VPN;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.MDMIntegration.SiteCreationUtils;
import com.velrino.VPN.data.AuthRealm;
import com.velrino.VPN.data.AuthSchemeInfo;
import com.velrino.VPN.data.AuthenticationMethod;
import com.velrino.VPN.utils.CertUtils;
import com.velrino.VPN.utils.NetworkUtils;
import com.velrino.VPN.utils.SitesUtils;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import unnamed.CertificateDialogListener;
import unnamed.DialogDismissClickListener;
import unnamed.SiteCreateDialogClickListener;
import unnamed.SiteCreateIntentRunnable;

/**
 * Acts as the listener for editor actions, clicks, key chain alias selection and EasyPermissions
 * results, so each of those callbacks arrives in this class.
 */
public class SiteCreateActivity extends BaseActivity
		implements Constants, TextView.OnEditorActionListener, View.OnClickListener,
		KeyChainAliasCallback, EasyPermissions.PermissionCallbacks {
	/**
	 * Only the ordinal is saved and restored with values()[ordinal], so reordering or inserting
	 * constants changes what a restored activity resumes in.
	 */
	public enum CreateSiteState {
		INIT,			 // < start state
		VERIFIED,		 // < Get to this state after receiving response from verify command
		GOT_REALMS,		 // < Get to this state after receiving response from GET_REALMS command
		AUTH_METHOD_CHOSEN, // < Got to this state when the user chooses authentication method
		CREATED				// < Got to this state when the site is created and added to site list
	}

	public static final int UNSET_CODE = 0;

	/**
	 * Source of the host, name, fingerprint and regkey query parameters read later; set from the
	 * typed host, from the QR result or from the saved bundle.
	 */
	public Uri siteUri;
	/**
	 * Compared against VERIFIED in onCccError to decide whether a failed realms request falls back
	 * to legacy method selection.
	 */
	public CreateSiteState state;
	/**
	 * The next three fields hold the identity from the verify reply, and requestRealms copies them
	 * into siteDetails so later commands target the same server.
	 */
	public String serviceFingerprint = "";
	public String serviceCn = "";
	public String serviceCaCert = "";
	/**
	 * Kept as the strings the service sends; only the exact text "true" counts as trusted or
	 * matched.
	 */
	public String trusted = "false";
	public String matched = "false";
	public String reasons = "";
	public String errorString = "";
	/**
	 * Configuration id returned with the realms, stored next to the realms JSON whenever the
	 * realms are saved in siteDetails.
	 */
	public String authRealmsConfId;
	/**
	 * The external-URI warning dialog; onPause dismisses it so the window is not kept across a
	 * pause.
	 */
	public AlertDialog pendingDialog;

	/**
	 * Display names indexed by the legacy method code returned from method selection, e.g. code 2
	 * stores authMethods[2] as authString.
	 */
	public String[] authMethods;
	/**
	 * True once the user picked a method on the selection screen; when certificate choice is
	 * cancelled, this decides whether that screen is reopened.
	 */
	public boolean authMethodChosenManually;
	/**
	 * Raw list of AuthRealm objects from the realms reply, persisted as JSON across recreation and
	 * searched by realm id.
	 */
	public ArrayList authRealms;

	/**
	 * Either "manual", "internal" (QR scan) or "external" (also the default after restore);
	 * external sites must be trusted and matched, and they first show a warning.
	 */
	public String creationType;
	public String warningMessage;
	public EditText hostInput;
	public EditText nameInput;
	/**
	 * Progress dialog switched to "cancelling" by onProgressCancel; it stays on screen until the
	 * cancel reply arrives in onCccReply.
	 */
	public Dialog cancellingDialog;
	/**
	 * Posting through this handler runs a runnable on the main thread after the current callback
	 * has returned.
	 */
	public final Handler handler = new Handler();

	/**
	 * KeyChain callback after the private-key picker closes; its thread is not guaranteed to be
	 * the UI thread, so it only stores data and hands the next step to runOnUiThread.
	 */
	@Override
	public final void alias(String keyChainAlias) {
		// A null alias means no key was chosen; creation simply stops, and the user can retry from
		// the screen.
		if (keyChainAlias == null) {
			L.error("In SiteCreateActivity::alias(): got null alias, user cancelled? Bailing out!",
					null);
			return;
		}
		int len = keyChainAlias.length();
		L.info("SiteCreateActivity::alias(): Got alias='" + keyChainAlias + "', length="
						+ len + ", last char=" + Integer.toString(keyChainAlias.charAt(len - 1)),
				null);
		HashMap<String, String> certInfo =
				CertUtils.keyChainCertInfo(this, keyChainAlias);
		if (certInfo == null) {
			L.error("In SiteCreateActivity::alias(): failed to get information from certificate, bailing out!",
					null);
			Toast.makeText(this,
					"Certificate failure, please contact support",
					Toast.LENGTH_LONG).show();
			return;
		}

		// The certificate's user becomes both certuser and the site user, and p12file holds the
		// key chain alias that the stored site will reference.
		String certUser = certInfo.get("certuser");
		siteDetails.put("certuser", certUser);
		siteDetails.put("user", certUser);
		siteDetails.put("certnotafter", certInfo.get("not_after"));
		siteDetails.put("p12file", certInfo.get("alias"));
		// Removing certificate_alias stops authMethodChosen from asking for the key chain again if
		// it runs a second time for this site.
		siteDetails.remove("certificate_alias");
		// Registers the certificate only when the alias is unknown, so choosing the same key twice
		// leaves one entry.
		if (applicationManager.indexOfCertificate(keyChainAlias) == -1) {
			L.info("In SiteCreateActivity::alias(): saving cert", null);
			applicationManager.addCertificate(certInfo);
		} else {
			L.info("In SiteCreateActivity::alias(): cert '" + keyChainAlias
							+ "' already exists", null);
		}

		// Continues creation on the UI thread, since the rest of the flow touches views and starts
		// activities.
		this.runOnUiThread(new SiteCreateIntentRunnable(SiteCreateActivity.this, 2));
	}

	/**
	 * Handles service replies by command number; the create button, disabled in onClick, is
	 * enabled again first on every reply.
	 */
	@Override
	public final void onCccReply(int request, int command, boolean success,
						   Bundle results) {
		super.onCccReply(request, command, success, results);

		findViewById(R.id.site_create_create_button).setEnabled(true);
		switch (command) {
			// Trust, fingerprint and match are checked in that order, and an external site stops
			// at the first failure with an error dialog.
			case 6: {
				// This is the reply to the Verify command
				serviceFingerprint = results.getString("fingerprint");
				serviceCn = results.getString("cn");
				serviceCaCert = results.getString("cacert");
				trusted = results.getString("trusted");
				matched = results.getString("matched");
				reasons = results.getString("reasons");

				L.info("Create site, verify reply received", null);

				boolean isTrusted = "true".equals(trusted);
				boolean isMatched = "true".equals(matched);

				// A hex-only fingerprint from the URI is re-encoded with encodeKey so that it
				// compares with the service's format; if encoding returns null, the raw value is
				// compared as is.
				String rawFingerprintFromQR = Utils.getQueryParam(siteUri,
						"fingerprint");
				String fingerprintFromQR = rawFingerprintFromQR;
				if (SiteCreationUtils.HEX_PATTERN.matcher(rawFingerprintFromQR)
						.matches()) {
					String encodedFP =
							SiteCreationUtils.encodeKey(rawFingerprintFromQR);
					if (encodedFP != null) {
						fingerprintFromQR = encodedFP;
					}
				}
				L.info("Service Fingerprint: " + serviceFingerprint + ", Service CN: "
								+ serviceCn,
						null);
				L.info("QR Fingerprint: " + (fingerprintFromQR.equals(rawFingerprintFromQR)
								? fingerprintFromQR
								: rawFingerprintFromQR + ", converted: " + fingerprintFromQR),
						null);

				// A manual or QR site that fails trust or match is not rejected; the flag sends it
				// to the trust screen so the user decides.
				boolean needToNotifyUserTrustFailed = false;
				if (!isTrusted) {
					// sites from other applications must be trusted
					if (creationType.startsWith("external")) {
						showError(getResources().getString(R.string.site_untrusted));
						return;
					}
					needToNotifyUserTrustFailed = true;
				}

				// a fingerprint given in the URI must be the server's or one of its chain
				if (!Utils.isEmpty(fingerprintFromQR)
						&& !serviceFingerprint.equals(fingerprintFromQR)) {
					// A URI fingerprint that differs from the server's is still accepted when it
					// equals the fingerprint of any certificate in the CA chain sent by the
					// server.
					boolean certExists = false;

					if (!Utils.isEmpty(serviceCaCert)) {
						// The chain arrives as one newline-separated string; convertChain is
						// applied to the split entries before each one is fingerprinted.
						String certs[] = serviceCaCert.split("\n");
						Service.convertChain(certs);

						for (String cert : certs) {
							String fingerprint =
									NetworkUtils.getFingerprint(cert);
							if (!TextUtils.isEmpty(fingerprint)) {
								X509Certificate c = null;
								boolean ca = false;
								try {
									c = Service.parseCertificate(cert);
									// Index 5 of the X.509 KeyUsage array is keyCertSign; the flag
									// is only logged, and the Throwable catch covers parse
									// failures and a null array when the extension is absent.
									ca = c.getKeyUsage()[5];
								} catch (Throwable t) {
									ca = false;
								}
								L.info("Chain Fingerprint: " + fingerprint
												+ ", CN "
												+ (c == null
											? "null"
											: c.getSubjectX500Principal()
														  .getName()) +
												", CA " + ca,
										null);

								if (fingerprint.equals(fingerprintFromQR)) {
									certExists = true;
									break;
								}
							}
						}
					}

					// No certificate in the chain matched, so creation stops in its current state
					// and shows the wrong-fingerprint error.
					if (!certExists) {
						String errorMessage =
								getResources().getString(
										R.string.site_wrong_fingerprint);
						showError(errorMessage);
						return;
					}
				}

				if (!isMatched) {
					if (creationType.startsWith("external")) {
						showError(getResources().getString(R.string.site_unmatched));
						return;
					}
					needToNotifyUserTrustFailed = true;
				}

				// The trust screen's answer comes back as request 5 in onActivityResult, which
				// calls requestRealms; the other branch continues through a posted runnable.
				if (needToNotifyUserTrustFailed) {
					// Server is not trusted or not matched, we must notify the user
					Intent i =
							new Intent(this, SiteTrustScreenActivity.class);
					Bundle b = new Bundle();
					b.putString("cn", serviceCn);
					b.putString("fingerprint", serviceFingerprint);
					b.putString("host", Utils.getQueryParam(siteUri, "host"));
					b.putString("reasons", reasons);
					b.putBoolean("site_creation", true);
					i.putExtras(b);
					//the verify action will be done in onActivityResult
					startActivityForResult(i, 5);
				} else {
					// The site has been trusted for the user run our
					// runnable.
					SiteCreateIntentRunnable r = new SiteCreateIntentRunnable(
							SiteCreateActivity.this, 0);
					handler.post(r);
				}
				break;
			}
			// The realms reply; a failed reply or one without realms passes null, which leads
			// onRealmsReceived to legacy method selection.
			case 30: {
				L.info("Create site, got realms", null);

				ArrayList realms = null;
				if (success) {
					if (results.containsKey("authentication_realms")) {
						realms = results.getParcelableArrayList(
								"authentication_realms");
						authRealmsConfId = results.getString(
								"auth_realms_conf_id");
					}
				}

				// State is set before onRealmsReceived because that call may move it on to
				// AUTH_METHOD_CHOSEN.
				state = CreateSiteState.GOT_REALMS;
				onRealmsReceived(realms);
				break;
			}
			// The reply to the cancel issued from onProgressCancel; it closes the dialog left
			// showing "cancelling".
			case 11: {
				// cancellingDialog is the dialog left showing "cancelling" by onProgressCancel();
				// this reply closes it.
				if (cancellingDialog != null) {
					cancellingDialog.dismiss();
					cancellingDialog = null;
				}
				break;
			}
		}
	}

	/**
	 * Some errors are turned into a flow step instead of an error message; only the rest reach the
	 * base class and re-enable the create button.
	 */
	@Override
	public final void onCccError(int request, String statusLine, String response) {
		L.warning(
		String.format(Locale.ENGLISH,
				"In Site create activity::onCCCError(): op=%s, msg=%s, code=%s",
				request, statusLine, response),
				null);
		if (statusLine != null) {
			// An expired gateway certificate opens the trust screen with a one-element reason set,
			// and errorMsgId is set so the base class shows nothing for this error.
			if (statusLine.contains("SSL error - a certificate has expired")) {

				Bundle b = new Bundle();
				Intent i = new Intent(this,
						SiteTrustScreenActivity.class);
				EnumSet<TRUST_FAILED_REASONS> reasons =
						EnumSet.noneOf(TRUST_FAILED_REASONS.class);
				reasons.add(TRUST_FAILED_REASONS.GW_CERT_EXPIRED);
				// The reasons are passed as the EnumSet's text form, a bracketed list of names.
				b.putString("reasons", reasons.toString());
				b.putBoolean("site_creation", true);
				b.putString("host",
						Utils.getQueryParam(siteUri, "host"));
				i.putExtras(b);
				startActivity(i);
				errorMsgId = R.string.noerrormsg;
				// continue to base class for message if any, noerrormsg will not display any message on screen
			}
			// A malformed realms response while VERIFIED is treated like a server without realms,
			// so the flow goes on to legacy method selection without an error dialog.
			if (statusLine.contains(
						"Failed to parse response - malformed attribute")
					&& state == CreateSiteState.VERIFIED) {
				// go to legacy
				onRealmsReceived(null);
				return;
			}
		}

		// Any other failure of the realms request during VERIFIED also falls back to legacy
		// selection and does not reach the base error handling.
		if (request == 30 && state == CreateSiteState.VERIFIED) {
			L.info("GET_REALM failed, continue to legacy", null);
			onRealmsReceived(null);
			return;
		}

		super.onCccError(request, statusLine, response);

		findViewById(R.id.site_create_create_button).setEnabled(true);
	}

	/**
	 * Only opaque 0 is handled; the command is cancelled and the progress dialog turns into a
	 * single-line "cancelling" message until the cancel reply closes it.
	 */
	@Override
	public final void onProgressCancel(Dialog dialog, View view, int opaque) {
		if (opaque == 0) {
			cancelCommand(false);
			// focus back to name in case of a cancel
			nameInput.requestFocus();

			((TextView) dialog.findViewById(R.id.progress_dialog_message))
					.setText(R.string.cancelling);
			((TextView) dialog.findViewById(R.id.progress_dialog_message))
					.setSingleLine();
			// Hides the view that was pressed in the progress dialog, so cancel cannot be pressed
			// a second time.
			view.setVisibility(View.GONE);
			((TextView) dialog.findViewById(R.id.progress_dialog_message))
					.requestLayout();
			cancellingDialog = dialog;
		}
	}

	/**
	 * Dispatches the results of the screens this activity starts: 1 method selection, 2 enrolment,
	 * 4 certificate list, 5 trust screen, plus the app settings return and QR scan results.
	 */
	@Override
	public final void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);

		// The application object is fetched again here because this result can arrive before
		// applicationManager is set.
		if (applicationManager == null)
			applicationManager = (ApplicationManager) this.getApplication();

		switch (request) {
			// Method selection returns either a realm id (the realm-based flow) or a legacy method
			// code under chosenAuthMethod, which defaults to 0.
			case 1:
				L.info("SiteCreateActivity::onActivityResult(): AUTH_ACTIVITY " +
							result,
						null);
				if (result == RESULT_OK) {
					// Store the results in the siteDetails hashmap
					if (data.hasExtra("selected_realm")) {
						// A realm answer needs the realm list saved earlier by onRealmsReceived;
						// without it the flow stops here.
						if (authRealms == null) {
							L.error("handleAuthSelected(): have SELECTED_REALM but auth realms is null",
									null);
							return;
						}

						siteDetails.put("authentication_realms",
								com.velrino.VPN.data.Utils.realmsToJson(
										authRealms));
						siteDetails.put("selected_realm",
								data.getStringExtra("selected_realm"));
						siteDetails.put("auth_realms_conf_id", authRealmsConfId);
						if (data.hasExtra("selected_securid")) {
							siteDetails.put("selected_securid",
								Integer.toString(data.getIntExtra("selected_securid", -1)));
						}

						AuthRealm ar =
								com.velrino.VPN.data.Utils.findRealmById(
										(String) siteDetails.get("selected_realm"),
										authRealms);
						// A realm whose only scheme is user-select needs the factor chosen on the
						// selection screen; without that factor, the flow restarts as legacy with
						// onRealmsReceived(null).
						if (ar != null && ar.authSchemes.length == 1 &&
								ar.authSchemes[0].type ==
										AuthenticationMethod.AUTH_METHOD_USER_SELECT) {
							if (data.hasExtra("chosen_factor")) {
								AuthSchemeInfo as =
										(AuthSchemeInfo) data.getParcelableExtra(
												"chosen_factor");
								try {
									JSONObject o = as.toJSONObject();
									siteDetails.put("chosen_factor",
										o.toString());
								} catch (JSONException e) {
									L.error("handleUserSelect(): failed to serialize factor",
										e);
								}
							} else {
								// return old type of auth, without
								// chosen_factor, so that the flow will
								// go to legacy
								onRealmsReceived(null);
								return;
							}
						}
					} else {
						// Get the selected old authentication method
						int code = data.getIntExtra("chosenAuthMethod", 0);
						// If the site already has a realm, the legacy code is turned into a factor
						// JSON; otherwise it is stored as an auth type code with its display name.
						if (siteDetails.containsKey("selected_realm")) {
							AuthSchemeInfo asi =
									AuthSchemeInfo.fromOldAuthenticationId(
											code);
							try {
								siteDetails.put("chosen_factor",
									asi.toJSONObject().toString());
							} catch (JSONException e) {
								L.error("handleAuthSelected(): failed to serialize factor",
									e);
							}
						} else {
							siteDetails.put("auth",
								Utils.typeToCode(code));
							siteDetails.put("authString",
									authMethods[code]);
						}
					}

					// Both answer shapes end here; authMethodChosen reads the values that were
					// just stored in siteDetails.
					authMethodChosenManually = true;
					authMethodChosen();
				} else {
					L.warning("In SiteCreateActivity::onActivityResult(): Select Auth - not selected",
							null);
				}
				break;

			// Enrolment result: a missing certuser or certnotafter becomes an empty string, and
			// certPos indexes the certificate list in ApplicationManager.
			case 2:
				L.info("SiteCreateActivity::onActivityResult(): ENROLL_ACTIVITY " +
								result,
						null);
				if (result == RESULT_OK) {
					String certUser = data.getStringExtra("certuser");
					if (certUser == null)
						certUser = "";
					String certNotAfter =
							data.getStringExtra("certnotafter");
					if (certNotAfter == null)
						certNotAfter = "";

					siteDetails.put("certuser", certUser);
					siteDetails.put("certnotafter", certNotAfter);
					siteDetails.put("user", certUser);

					int certificateChoice =
							data.getIntExtra("certPos", -1);
					Map value = applicationManager.getCertificate(
							certificateChoice);
					// An invalid index is only logged; the site is still saved below, without a
					// p12file entry.
					if (value != null) {
						siteDetails.put("p12file", (String) value.get("p12file"));
						// the returned type is invalid here, need to set the proper
						// type that is inferred from the server response
						if (siteDetails.containsKey("selected_realm")) {
							// The cert type returned by the screen is used only for realm sites,
							// whose realm data sets what the certificate is used for.
							siteDetails.put("cert_type", (String)value.get("type"));
						}
					} else {
						L.error("In SiteCreateActivity: activity returned an invalid certificate id",
								null);
					}

					finishSiteCreation();
				} else {
					L.warning("SiteCreateActivity::onActivityResult(): Enroll - no certificate",
							null);
					// the user must choose another authentication method or cancel site creation
				}
				break;

			case 4:
				L.info("SiteCreateActivity::onActivityResult(): CHOOSE_CERTIFICATE_ACTIVITY " +
								result,
						null);
				if (result == RESULT_OK) {
					// applyCertificate copies the chosen certificate into siteDetails; when it
					// returns false the user stays on this screen and nothing is saved.
					L.info("SiteCreateActivity::handleCertificateChoice()", null);
					// Store the results in the siteDetails hashmap
					if (SitesUtils.applyCertificate(siteDetails, data,
								"SiteCreateActivity::handleCertificateChoice()")) {
						finishSiteCreation();
					}
				} else {
					// Cancelling the certificate list moves back to VERIFIED so that a different
					// method can be chosen.
					L.debug("SiteCreateActivity::onActivityResult(): Choose Certificate - non chosen");
					// The user chose not to use certificate, go back to VERIFIED state
					// so that the user will be able to re-select authentication method
					state = CreateSiteState.VERIFIED;
					// Only a user who picked the method by hand is sent back to the selection
					// screen; a method taken from the URI leaves them on this screen.
					if (authMethodChosenManually)
						ActivityUtils.startAuthMethodSelection(this, siteDetails, 1, null);
				}
				break;

			// The trust screen accepted the server, so the flow goes on with the realms request.
			case 5:
				// the site has been trusted, now get realms or legacy
				// auth
				if (result == RESULT_OK) {
					requestRealms();
				} else {
					L.warning("In SiteCreateActivity::onActivityResult(): Trust - server not trusted",
							null);
				}
				break;
			// The app settings screen opened after a permanent camera denial returns here;
			// scanning starts only if permission is now granted.
			case 16061:
				// returning from the app settings screen
				if (EasyPermissions.hasPermissions(this,
							android.Manifest.permission.CAMERA)) {
					scanQrCode();
				} else {
					L.warning("In SiteCreateActivity::onActivityResult(): Get Permission - Camera permission not granted",
							null);
				}
				break;
			default:
				// Any other code is tried as a zxing scan result; parseActivityResult gives null
				// for codes that are not scan requests.
				IntentResult scanResult =
						IntentIntegrator.parseActivityResult(
								request, result, data);
				if (scanResult == null ||
						scanResult.getContents() == null) {
					L.info("In SiteCreateActivity: Unknown request code " +
									request,
							null);
					break;
				}
				String qrResult = scanResult.getContents();
				if (qrResult != null) {
					L.info("Create site, Scan QR Code string result: " +
									qrResult,
							null);
					// A scanned site is "internal" and not manual, and it goes through the same
					// verification as a typed one.
					siteUri = ParseAPIResource
									  .parseToValidSiteUri(qrResult);
					creationType = "internal";
					createSiteFromUri(siteUri, Boolean.FALSE, null);
				}
				break;
		}
	}

	/**
	 * The button disables itself on a click and stays disabled while verification runs; every
	 * failure path in this handler, or the service reply, enables it again.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.site_create_create_button:

				// The user is clicking on the create button, create the site.

				// disable here to protect against multiple clicks while
				// verification is in progress
				v.setEnabled(false);

				// get host and name from user input (manual creation)
				String host = hostInput.getText().toString();
				// The name is URI-encoded below, but the host and port are put into the query
				// string unchanged.
				String name = nameInput.getText().toString();

				// validate host
				if (host.isEmpty()) {
					hostInput.requestFocus();
					hostInput.setError(getString(R.string.emptyHost));
					findViewById(R.id.site_create_create_button)
							.setEnabled(true);
					return;
				}

				// simple validation of host address (hostname)
				if (host.matches("[0-9.]+") &&
						!Patterns.IP_ADDRESS.matcher(host).matches()) {
					hostInput.requestFocus();
					hostInput.setError(getString(R.string.invalidHostNameOrIp));
					findViewById(R.id.site_create_create_button)
							.setEnabled(true);
					return;
				}

				// host name might contain a port number, split it off before building the site URI
				String[] tokens = host.split(":");
				// "gw:4433" splits into host "gw" and port "4433"; tokens after a second colon are
				// dropped.
				String hostToCreate = tokens[0];
				String port = null;

				if (tokens.length > 1) {
					port = tokens[1];
				}

				String endpoint;
				if (port != null) {
					endpoint = "host=" + hostToCreate + "&name=" + Uri.encode(name) +
							"&port=" + port;
					siteUri = ParseAPIResource.parseToValidSiteUri(
							endpoint);
				} else {
					endpoint = "host=" + hostToCreate + "&name=" + Uri.encode(name);
					siteUri = ParseAPIResource.parseToValidSiteUri(
							endpoint);
				}

				// Typed sites are "manual" and passed with manual TRUE; unlike external sites,
				// they skip the warning dialog.
				creationType = "manual";
				createSiteFromUri(siteUri, Boolean.TRUE, null);
				break;
		}
	}

	/**
	 * When the activity is first created.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// The base class runs first, so inherited fields such as siteDetails exist before the
		// saved bundle is read.
		super.onCreate(savedInstanceState);
		authMethods = getResources().getStringArray(R.array.auth_array);
		boolean restored = false;
		// Restore the site state

		// restore internal variables
		if (savedInstanceState != null) {
			// A saved value that is not a HashMap is only logged; siteDetails is then replaced
			// with an empty map further down.
			Object tmp = savedInstanceState.getSerializable("siteBundle");
			if (tmp instanceof HashMap) {
				siteDetails = (HashMap<String, String>) tmp;
			} else {
				L.error("In SiteCreateActivity: internal error on deserializing site from savedInstanceState",
						null);
			}
			String uriString = savedInstanceState.getString("siteCreationURI");
			if (!Utils.isEmpty(uriString)) {
				siteUri = Uri.parse(uriString);
			}
			creationType =
					savedInstanceState.getString("sitecreationtype");
			// onSaveInstanceState stores the type only when siteUri was set, so a missing type is
			// treated as external, the strictest case.
			if (Utils.isEmpty(creationType)) {
				creationType = "external";
			}
			// Indexes the enum by the saved ordinal from onSaveInstanceState.
			state = CreateSiteState
							.values()[savedInstanceState.getInt(
											  "siteCreationState")];
			serviceFingerprint = savedInstanceState.getString(
					"mServiceFingerprint");
			serviceCn = savedInstanceState.getString("mServiceCN");
			serviceCaCert = savedInstanceState.getString("mServiceCACert");
			trusted = savedInstanceState.getString("trusted");
			matched = savedInstanceState.getString("matched");
			reasons = savedInstanceState.getString("reasons");
			errorString = savedInstanceState.getString("mErrorString");
			authMethodChosenManually = savedInstanceState.getBoolean(
					"mAuthMethodWasChosenManually");
			warningMessage =
					savedInstanceState.getString("warningMsg");
			// Realms are saved as JSON and parsed back, because the raw list is not written to the
			// bundle.
			if (savedInstanceState.containsKey("authentication_realms")) {
				String json = savedInstanceState.getString(
						"authentication_realms");
				if (!TextUtils.isEmpty(json)) {
					authRealms = com.velrino.VPN.data.Utils.parseRealms(json);
				}
			}
			// Marks the instance as restored, so the creation flow below is not started again.
			restored = true;
		}

		// A fresh start, or a restore with an unusable bundle, begins with an empty site map.
		if (siteDetails == null) {
			siteDetails = new HashMap<>();
		}

		// Set the view
		setContentView(R.layout.sitecreate);

		ActivityUtils.applyWindowInsets(this);

		// Setup the action bar
		setSupportActionBar(
				(Toolbar) findViewById(R.id.site_create_toolbar));
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowTitleEnabled(false);
			ab.setLogo(R.drawable.banner_logo);
		}

		hostInput = findViewById(R.id.site_create_host);
		// On restore, the inputs show the host and name of the URI being created.
		hostInput.setText(Utils.getQueryParam(siteUri, "host"));
		hostInput.setOnEditorActionListener(this);

		nameInput = findViewById(R.id.site_create_name);
		nameInput.setText(Utils.getQueryParam(siteUri, "name"));

		findViewById(R.id.site_create_create_button).setOnClickListener(this);

		// A restored activity keeps its state and does not restart the creation flow.
		if (!restored) {
			// A fresh start sets INIT and posts the starting runnable, so it runs after onCreate
			// returns and the views exist.
			state = CreateSiteState.INIT;
			SiteCreateIntentRunnable r = new SiteCreateIntentRunnable(this, 1);
			handler.post(r);
		}
	}

	/**
	 * Builds the verify-server prompt (id 1) and the error dialog (id 11); onPrepareDialog
	 * refreshes their text each time, because managed dialogs are created once and reused.
	 */
	@Override
	public final Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
			case 1:
				builder = new AlertDialog.Builder(SiteCreateActivity.this)
						.setTitle(R.string.verify_server)
						.setMessage(serviceCn + "\n" + serviceFingerprint)
						.setCancelable(false)
						.setNegativeButton(R.string.no_button,
								new DialogDismissClickListener(5))
						.setPositiveButton(R.string.yes_button,
								new SiteCreateDialogClickListener(this, 3));
				return builder.create();
			case 11:
				builder = new AlertDialog.Builder(SiteCreateActivity.this)
						.setTitle(R.string.site_creation_error_title)
						.setMessage(errorString)
						.setCancelable(true)
						.setPositiveButton(R.string.ok_button,
								new SiteCreateDialogClickListener(this, 0));
				return builder.create();
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.scan_qr_menu, menu);
		return true;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// A null event comes from an IME action button, and ACTION_DOWN filters hardware Enter, so
		// one key press does not create twice; a create click is then simulated.
		if ((v.getId() == R.id.site_create_host) &&
				(event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
			// hit enter or done, create site
			findViewById(R.id.site_create_create_button).performClick();
			return true;
		}
		return false;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_scanQR_scanQR:
				scanQrCode();
				return true;
			// Up navigation just finishes, without setting a result or saving the site.
			case android.R.id.home: // Our app logo on the action bar was clicked
				// Just finish this activity
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onPause() {
		// Dismissing here avoids keeping a dialog window attached across the pause; the reference
		// is cleared so a later pause does not dismiss it twice.
		if (pendingDialog != null) {
			pendingDialog.dismiss();
			pendingDialog = null;
		}
		super.onPause();
	}

	@Override
	public final void onPermissionsDenied(int requestCode, List<String> perms) {
		// If one or more permissions are denied and at least one of them is permanently denied
		if (requestCode == 987 &&
				EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			// When a camera denial is permanent, the only route left is app settings, whose return
			// is handled as request 16061 in onActivityResult.
			new AppSettingsDialog.Builder(this).build().show();
		}
	}

	@Override
	public final void onPermissionsGranted(int requestCode, List<String> perms) {
		// camera permission requested for scanning a QR code
		if (requestCode == 987) {
			// Request 987 is the camera request from scanQrCode, so a grant resumes the scan the
			// user asked for.
			scanQrCode();
		}
	}

	@Override
	public final void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case 11:
				((AlertDialog) dialog).setMessage(errorString);
				break;
			case 1:
				((AlertDialog) dialog).setMessage(
						serviceCn + "\n" + serviceFingerprint);
				break;
			default:
				super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		PackageManager pm = getPackageManager();
		if (pm != null) {
			// Devices without a camera feature do not get the scan menu item at all.
			if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				menu.findItem(R.id.menu_scanQR_scanQR).setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Passes the result to EasyPermissions, which calls onPermissionsGranted or
		// onPermissionsDenied on this activity.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions,
				grantResults, this);
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves everything onCreate restores; the state is written as its ordinal and the realms
		// as JSON.
		outState.putSerializable("siteBundle", (HashMap) siteDetails);
		outState.putInt("siteCreationState", state.ordinal());
		if (siteUri != null) {
			outState.putString("siteCreationURI", siteUri.toString());
			if (creationType != null) {
				outState.putString("sitecreationtype", creationType);
				// The warning text is kept only for external sites, the only ones that show it.
				if (creationType.equals("external")) {
					outState.putString("warningMsg", warningMessage);
				}
			}
		}
		outState.putString("mServiceFingerprint", serviceFingerprint);
		outState.putString("mServiceCN", serviceCn);
		outState.putString("mServiceCACert", serviceCaCert);
		outState.putString("trusted", trusted);
		outState.putString("matched", matched);
		outState.putString("reasons", reasons);
		outState.putString("mErrorString", errorString);
		if (authRealms != null) {
			outState.putString("authentication_realms",
					com.velrino.VPN.data.Utils.realmsToJson(authRealms));
		}
		outState.putBoolean("mAuthMethodWasChosenManually",
				authMethodChosenManually);
	}

	/**
	 * Continues site creation once the authentication method was chosen:
	 * picks a certificate if one is needed, otherwise creates the site.
	 */
	public final void authMethodChosen() {
		// Chooses one of four outcomes from siteDetails: the key chain picker, enrolment, the
		// certificate list, or saving at once.
		L.info("SiteCreateActivity::authMethodChosen(): auth method was chosen",
				null);
		state = CreateSiteState.AUTH_METHOD_CHOSEN;

		// With a regkey, a certificate is enrolled instead of chosen from the list.
		String regkey = Utils.getQueryParam(siteUri, "regkey");

		boolean cert_necessary = false;
		boolean needKeystore = false;
		String selectedRealmId =
				(String) siteDetails.get("selected_realm");
		String authMethod = (String) siteDetails.get("auth");
		// For realm sites, the realm decides whether a certificate is needed, and the key chain is
		// used only when a certificate_alias came with the site, for example from MDM extras.
		if (authRealms != null &&
				!TextUtils.isEmpty(selectedRealmId)) {
			AuthRealm ar =
					com.velrino.VPN.data.Utils.findRealmById(selectedRealmId,
							authRealms);
			// A selected realm missing from the list stops the flow with only a log entry, leaving
			// state at AUTH_METHOD_CHOSEN.
			if (ar == null) {
				L.error("SiteCreateActivity::authMethodChosen(): failed to find user chosen realm in array",
						null);
				return;
			}
			cert_necessary = ar.hasCertificate();
			needKeystore = !TextUtils.isEmpty(
					(String) siteDetails.get("certificate_alias"));
		} else {
			// Legacy codes: "t" without a regkey goes to the key chain; "c", or "t" with a regkey,
			// needs a certificate from enrolment or the list; every other code saves directly.
			if ("c".equals(authMethod) || "t".equals(authMethod)) {
				if (Utils.isEmpty(regkey) && "t".equals(authMethod)) {
					cert_necessary = true;
					needKeystore = true;
				} else {
					cert_necessary = true;
				}
			}
		}

		if (needKeystore) {
			String alias = (String) siteDetails.get("certificate_alias");
			if (getString(R.string.yes_button).equalsIgnoreCase(alias)) {
				// The internal NULL value of keychain
				alias = "";
			}
			L.info("SiteCreateActivity::authMethodChosen() choosePrivateKeyAlias('" +
							alias + "') call",
					null);
			L.info("SiteCreateActivity::authMethodChosen() needKeystore  '" +
							alias + "' id '" +
							((String) siteDetails.get("p12file")) + "'",
					null);
			// Offers RSA keys for the site host with no issuer filter and an unspecified port
			// (-1), preselecting the alias; the answer arrives in alias().
			KeyChain.choosePrivateKeyAlias(this, this, new String[]{"RSA"},
					null, (String) siteDetails.get("host"), -1, alias);
		} else if (cert_necessary) {
			// The enrolment screen returns as request 2 and the certificate list as request 4;
			// both receive the current siteDetails.
			Intent i;
			int reqCode;
			siteDetails.put("cert_pass_req", "false");
			if (!Utils.isEmpty(regkey)) {
				i = new Intent(SiteCreateActivity.this, EnrollActivity.class);
				i.putExtra("regkey", regkey);
				L.info("SiteCreateActivity::authMethodChosen() EnrollActivity",
						null);
				reqCode = 2;
			} else {
				i = new Intent(SiteCreateActivity.this,
						CertificateListActivity.class);
				i.putExtra("with_enroll", true);
				L.info("SiteCreateActivity::authMethodChosen() CertificateListActivity",
						null);
				reqCode = 4;
			}
			i.putExtra("siteBundle", (HashMap) siteDetails);
			startActivityForResult(i, reqCode);
		} else {
			finishSiteCreation();
		}
	}

	/**
	 * Adds the site to the model and selects it, then starts the main
	 * activity.
	 */
	public final void finishSiteCreation() {
		// Always finishes this activity and opens MainHandler; RESULT_OK and the CREATED state are
		// set only when addSite returns a non-negative index.
		if (applicationManager == null)
			applicationManager = (ApplicationManager) this.getApplication();

		// Realms are written only when a configuration id exists, so a legacy site stores no realm
		// data.
		if (authRealms != null && !TextUtils.isEmpty(authRealmsConfId)) {
			siteDetails.put("authentication_realms",
					com.velrino.VPN.data.Utils.realmsToJson(authRealms));
			siteDetails.put("auth_realms_conf_id", authRealmsConfId);
		}
		siteDetails.put("cert_pass_req", "false");
		// Defaults automatic_reconnect to "true" unless a value, such as one from MDM extras, is
		// already present.
		if (Utils.isEmpty(siteDetails.get("automatic_reconnect"))) {
			siteDetails.put("automatic_reconnect", "true");
		}
		int siteIndex = applicationManager.addSite(siteDetails);
		if (siteIndex > -1) {
			applicationManager.setSelectedSite(siteIndex);
			state = CreateSiteState.CREATED;
			setResult(RESULT_OK);
		} else {
			L.error("In SiteCreateActivity: failed to add site", null);
		}
		Intent i = new Intent(this, MainHandler.class);
		startActivity(i);
		finish();
	}

	/**
	 * This method creates the internal site representation
	 * from the provided URI and initiates the site creation process
	 * All errors are handled via error display mechanism and
	 * special log notification
	 */
	public final void createSiteFromUri(Uri uri, Boolean manual, Bundle b) {
		// A null URI, for example one the parser rejected, only re-enables the button and logs.
		if (uri == null) {
			// URI could not be parsed or is null
			findViewById(R.id.site_create_create_button).setEnabled(true);
			L.warning("SiteCreateActivity::createSiteFromUri: URI is NULL, bailing out",
				null);
			return;
		}

		boolean mdm = false;
		// External sites show the caller warning first; creation continues only from that dialog's
		// buttons.
		if (creationType.equals("external")) {
			// this site has came from the outside, we need to display a warning
			showExternalWarning(uri, null);
			return;
		}

		// Each attempt starts with a new map, so data from an earlier failed attempt is not
		// carried over.
		siteDetails = new HashMap<>();

		// The "extra" bundle carries MDM settings; its booleans are stored as the strings "true"
		// or "false".
		if (b != null && !b.isEmpty() && b.containsKey("extra")) {
			Bundle ex = b.getBundle("extra");
			if (ex != null) {
				L.info("SiteCreateActivity::createSiteFromUri: bundle " +
								Utils.bundleToString(ex), null);
				if (ex.containsKey("certificate_alias")) {
					siteDetails.put("certificate_alias",
							ex.getString("certificate_alias"));
				}
				if (ex.containsKey("automatic_reconnect")) {
					siteDetails.put("automatic_reconnect",
							Boolean.toString(ex.getBoolean("automatic_reconnect")));
				}
				if (ex.containsKey("always_on")) {
					siteDetails.put("always_on",
							Boolean.toString(ex.getBoolean("always_on")));
				}
				// A device id marks the site with mdm_ce as well.
				if (ex.containsKey("devid")) {
					String devid = ex.getString("devid");
					siteDetails.put("devid", devid);
					siteDetails.put("mdm_ce", "true");
				}
				// Per-app settings are converted to JSON one key at a time; a key that fails is
				// skipped, and the result is kept only if both the action and the list are
				// present.
				if (ex.containsKey("per_app")) {
					Bundle perApp = ex.getBundle("per_app");
					JSONObject br = new JSONObject();
					for (String key : perApp.keySet()) {
						try {
							br.put(key, JSONObject.wrap(perApp.get(key)));
						} catch (JSONException e) {
						}
					}
					if (br.has("per_app_action") && br.has("per_app_list")) {
						siteDetails.put("per_app", br.toString());
					}
				}
				// Any extra bundle marks the site as an MDM deployment, which also chooses the MDM
				// error text if the URI proves invalid.
				siteDetails.put("deployment_type", "mdm");
				mdm = true;
			} else {
				L.warning("SiteCreateActivity::createSiteFromUri: extra bundle is null!",
					null);
			}
		}

		// Cleared so that a method from this URI is not treated as one picked by hand.
		authMethodChosenManually = false;

		// Parses the URI into siteDetails: -1 means an invalid URI, -2 means the site name already
		// exists, and other values go on to verification.
		int errOrIndex = com.velrino.VPN.SiteCreation.Utils.createSiteFromUri(uri, creationType,
				siteDetails, manual, false);

		// copy URI
		Uri toLog = siteUri;
		if (errOrIndex == -1) {
			// probably invalid URI so this operation was not performed
			L.error("SiteCreateActivity::createSiteFromUri: error invalid uri = " +
							toLog.toString(),
					null);
			int errCode = R.string.err_invalid_uri;
			if (mdm)
				errCode = R.string.err_invalid_mdm;
			showError(getResources().getString(errCode));
			findViewById(R.id.site_create_create_button).setEnabled(true);
			return;
		}

		L.info("SiteCreateActivity::createSiteFromUri: " +
						Utils.uriToString(toLog),
				null);

		if (errOrIndex == -2) {
			L.info("Create site, site name already exists, mdm " + mdm,
					null);
			String errorMessage =
					getResources().getString(R.string.site_name_exists);
			showError(errorMessage);
			findViewById(R.id.site_create_create_button).setEnabled(true);
			return;
		}

		// Each new site gets a random UUID, and sites without the MDM flag are marked local.
		String srvUUID = UUID.randomUUID().toString();
		siteDetails.put("uuid", srvUUID);
		if (!mdm) {
			siteDetails.put("deployment_type", "local");
		}
		L.info("SiteCreateActivity::createSiteFromUri: Create site, verifying <" +
				Utils.mapToString(siteDetails) + ">", null);
		// send the verify command - the reply will be handled in callback
		// error message will be displayed if command is not successful
		int main = R.string.verifying;
		int error = R.string.verifyfailed;
		int command = 6;
		// startVerification returns false when the service is busy with another request; the user
		// sees only a toast.
		if (!startVerification(main, error, command))
			Toast.makeText(
					this, "Service is handling another request", Toast.LENGTH_LONG)
					.show();
	}

	/**
	 * When the site is in the verified state and realm information has
	 * been retrieved.
	 */
	public final void onRealmsReceived(ArrayList realms) {
		// A realm preselected in the URI that appears in the received list skips the selection
		// screen; the realms and their configuration id are saved first.
		if (realms != null && siteDetails.containsKey("selected_realm") &&
				com.velrino.VPN.data.Utils.findRealmById((String) siteDetails
																  .get("selected_realm"),
						realms) != null) {
			authRealms = realms;
			siteDetails.put("authentication_realms",
					com.velrino.VPN.data.Utils.realmsToJson(authRealms));
			siteDetails.put("auth_realms_conf_id", authRealmsConfId);
			authMethodChosen();
			return;
		} else if (Utils.isEmpty((String) siteDetails.get("authString")) ||
				"SecurID".equalsIgnoreCase(
						(String) siteDetails.get("authString"))) {
			// no authentication method known yet (or SecurID), let the
			// user select one
			ActivityUtils.startAuthMethodSelection(this, siteDetails, 1, realms);
			// Saved after starting selection, so the realms are still here when the answer comes
			// back as request 1.
			authRealms = realms;
		} else {
			// A method is already known from the URI and is not SecurID, so the flow goes straight
			// on.
			authMethodChosen();
		}
	}

	public final void scanQrCode() {
		int numCameras = Camera.getNumberOfCameras();
		// With no camera, an error dialog is shown instead of a scan.
		if (numCameras == 0) {
			String error = getResources().getString(
					R.string.site_no_camera_on_device);
			showError(error);
		} else {
			// Without camera permission, a request is made under code 987 and scanning resumes in
			// onPermissionsGranted.
			if (!EasyPermissions.hasPermissions(
						this, android.Manifest.permission.CAMERA)) {
				// Do not have permissions, request them now
				EasyPermissions.requestPermissions(
						this,
						getString(R.string.camera_permission_rational),
						987,
						android.Manifest.permission.CAMERA);
				return;
			}
			// The zxing scan result comes back through the default branch of onActivityResult.
			new IntentIntegrator(this).initiateScan();
		}
	}

	/**
	 * Starts sending a command to the Checkpoint service.
	 *
	 * @param mainMessage main progress message
	 * @param failMessage progress failure message
	 * @param cmd         the service command (verify or get realms)
	 *
	 * @return true if the command was sent successfully.
	 */
	public final boolean startVerification(int mainMessage, int failMessage, int cmd) {
		// The host and port come from siteDetails; the fingerprint, CN and CA cert are sent only
		// after requestRealms has stored them from the verify reply.
		Bundle parameters = new Bundle();
		parameters.putString("host", siteDetails.get("host"));
		parameters.putString("port", siteDetails.get("port"));
		if (siteDetails.containsKey("fingerprint")) {
			parameters.putString(
					"fingerprint", siteDetails.get("fingerprint"));
		}
		if (siteDetails.containsKey("cn")) {
			parameters.putString("cn", siteDetails.get("cn"));
		}
		if (siteDetails.containsKey("cacert")) {
			parameters.putString("cacert", siteDetails.get("cacert"));
		}
		// The same value serves as both the progress id and the command, and the result is false
		// when the service is busy.
		return showProgress(
				mainMessage, failMessage, cmd, cmd, true, null, parameters, true);
	}

	/**
	 * Sends the GET_REALMS command to the service.
	 */
	public final void requestRealms() {
		// Copies the verified identity into siteDetails, so the realms request and the saved site
		// use the same server details.
		siteDetails.put("fingerprint", serviceFingerprint);
		siteDetails.put("cn", serviceCn);
		siteDetails.put("cacert", serviceCaCert);
		if (reasons != null) {
			siteDetails.put("reasons", reasons);
		}

		// Set before sending, so a realms failure in onCccError can fall back to legacy selection.
		state = CreateSiteState.VERIFIED;
		int main = R.string.get_realms;
		int error = R.string.get_realms_failed;
		int command = 30;
		if (!startVerification(main, error, command))
			Toast.makeText(
					this, "Service is handling another request", Toast.LENGTH_LONG)
					.show();
	}

	/**
	 * Shows an error alert dialog.
	 *
	 * @param error The message to display.
	 */
	public final void showError(final String error) {
		// The dialog cannot be cancelled; the user must either dismiss it or choose to send logs.
		new androidx.appcompat.app.AlertDialog.Builder(this)
				.setCancelable(false)
				.setMessage(error)
				.setTitle(R.string.error)
				.setPositiveButton(R.string.ok_button,
						new DialogDismissClickListener(4))
				.setNegativeButton(R.string.send_logs,
						new SiteCreateDialogClickListener(this, 2))
				.create()
				.show();
	}

	/**
	 * Warns the user that the site was requested by another application
	 * before proceeding with its creation.
	 */
	public final void showExternalWarning(final Uri origUri, String extra) {
		StringBuilder message = new StringBuilder();
		// With no ready-made text, a message naming the calling app is built and stored in
		// warningMessage so it can be saved for an external site.
		if (extra == null) {
			ComponentName callingActivity = getCallingActivity();
			String callingPackage = getCallingPackage();

			// getCallingActivity is non-null only when the activity was started for a result;
			// otherwise the caller is looked up among recent tasks.
			if (callingActivity == null) {
				L.info("In SiteCreateActivity: called without expectation of result",
						null);

				ActivityManager activityManager =
						(ActivityManager) getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RecentTaskInfo> tasks = null;
				if (activityManager != null) {
					try {
						// Asks for up to 10 recent tasks, including excluded ones; a
						// SecurityException leaves the list null, and the caller stays unknown.
						tasks = activityManager.getRecentTasks(
								10, ActivityManager.RECENT_WITH_EXCLUDED);
					} catch (SecurityException se) {
						L.warning("In SiteCreateActivity: we do not have permission to get recent tasks.",
								null);
					}
				}
				// the previous task is the one that started us
				if (tasks != null && tasks.size() > 1) {
					// Index 0 is the current task, so index 1 is taken as the task that started
					// this one.
					ActivityManager.RecentTaskInfo taskInfo = tasks.get(1);
					callingPackage = taskInfo.baseIntent.getPackage();
					callingActivity = taskInfo.baseIntent.getComponent();
					L.info("In SiteCreateActivity: last task is " +
									callingPackage,
							null);

					PackageManager pm =
							getApplicationContext().getPackageManager();
					ApplicationInfo info = null;
					try {
						info = pm.getApplicationInfo(callingPackage, 0);
					} catch (PackageManager.NameNotFoundException ne) {
						L.warning("In SiteCreateActivity: failed to get application information for " +
										callingPackage,
								null);
					}
					if (info != null) {
						L.info("In SiteCreateActivity: application info for " +
										info.name,
								null);
						// If the package is found, its readable label replaces the package name in
						// the message.
						callingPackage =
								(String) pm.getApplicationLabel(info);
						L.info("In SiteCreateActivity: application label for last task is " +
										callingPackage,
								null);
					}
				}
			}
			// Starts with the unknown-app text; it is replaced by the app phrase plus a name only
			// when the name is non-empty and not "null" or "(null)".
			message.append(getString(R.string.unknown_app));
			if (!Utils.isEmpty(callingPackage) ||
					callingActivity != null) {
				if (Utils.isEmpty(callingPackage)) {
					if (callingActivity != null) {
						callingPackage = callingActivity.getPackageName();
					} else {
						callingPackage = "";
					}
				}
				if (!Utils.isEmpty(callingPackage) &&
						!"null".equals(callingPackage) &&
						!"(null)".equals(callingPackage)) {
					message.replace(0, message.length(),
							getString(R.string.the_application));
					message.append(' ');
					message.append(callingPackage);
				}
			}
			// E.g. a caller labelled "Mail" gives the app phrase, " Mail", a space and the
			// external-URI warning text.
			message.append(' ');
			message.append(getString(R.string.warning_external_uri));
			warningMessage = message.toString();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage((extra == null) ? message : extra)
				.setTitle(R.string.warning)
				.setNegativeButton(R.string.button_cancel,
						new SiteCreateDialogClickListener(this, 1))
				.setPositiveButton(R.string.btn_proceed,
						new CertificateDialogListener(this, origUri, 1));
		// Stored in pendingDialog so onPause can dismiss it.
		pendingDialog = builder.create();
		pendingDialog.show();
	}
}
