/*
 * Shows the certificates held by the application manager and drives viewing, deleting, renewing,
 * importing and enrolling from that list. onCreate first removes KeyChain entries that
 * checkCertificateValidity rates 1 and unlinks them from their sites, then builds the list. A tap
 * opens the details dialog, and a long press opens an action menu whose choices arrive in
 * onClick(DialogInterface, int). Renew runs through the password dialog or a derived password into
 * doRenew, and the reply comes back in onCccReply. The fields selectedPosition, password, p12File,
 * siteDetails and nextStage carry state between these callbacks, so selectedPosition must be set
 * before anything reads certificates.get(selectedPosition).
 */
package com.velrino.VPN;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.utils.CertUtils;
import com.velrino.VPN.utils.CertificateListAdapter;
import com.velrino.VPN.utils.PasswordUtils;
import com.velrino.VPN.utils.RecyclerItemClickListener;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

import unnamed.CertificateDialogClickListener;
import unnamed.DialogDismissClickListener;
import unnamed.CertificateImportTask;
import unnamed.DialogRunnable;
import unnamed.ClickListener;
import unnamed.CertificateDialogListener;
import unnamed.DialogButtonClickHandler;

/**
 * Lists the stored certificates and lets the user view, renew, delete,
 * import or enroll certificates.
 */
public class CertificateListActivity extends BaseActivity implements View.OnClickListener, KeyChainAliasCallback,
				RecyclerItemClickListener.OnItemClickListener, AdapterView.OnItemClickListener, EasyPermissions.PermissionCallbacks
{
	// To store pending password    
    public char[] password;

	/**
	 * Tells the password dialog which action to resume. This class sets it to DO_RENEW or
	 * DO_IMPORT just before the dialog is shown.
	 */
	public NextStage nextStage;

	public enum NextStage {
		DO_RENEW,
		DO_LOAD,
		DO_IMPORT
	}
	
	public CertificateListAdapter certificateAdapter;
	
	/**
	 * Raw list of certificate Maps from applicationManager.getCertificates(). It is fetched again
	 * after each add or delete made here, so row positions line up with the manager's list.
	 */
	public List certificates;

	/**
	 * Index of the certificate named by the "p12file" extra, or -1 when that extra is absent. The
	 * adapter receives it.
	 */
	public int selectedCertIndex = -1;

	/**
	 * Row last tapped or long pressed. Dialogs 5 and 6, renew, updateSiteAndContinue and the renew
	 * reply all index certificates with it.
	 */
	public int selectedPosition;
	
	/**
	 * Set by doRenew from the selected certificate's "p12file". onCccReply reads the renewed
	 * certificate back from this path.
	 */
	public String p12File;

	/**
	 * True when the intent carries a "siteBundle" extra. Enroll then passes the whole site map
	 * instead of only the site name.
	 */
	public boolean fromSiteBundle = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.certificate_list_activity);
		ActivityUtils.applyWindowInsets(this);
		Toolbar toolbar = findViewById(R.id.certificate_list_toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setLogo(R.drawable.banner_logo);
		}

		applicationManager = (ApplicationManager)getApplication();

		// Deletion happens in a second loop, after the walk over certificates ends. Each deletion
		// looks its index up again by alias, so positions shifted by an earlier deletion do no
		// harm.
		ArrayList deletingAliases;
		certificates = applicationManager.getCertificates();
		if (certificates != null){
			deletingAliases = new ArrayList();
			for (Object obj: certificates){
				// Only KeyChain entries rated 1 are removed; pkcs#12 entries stay whatever their
				// rating. The site whose "p12file" names the alias loses that key: the current
				// siteDetails if it matches, otherwise the site findSiteByP12File returns.
				if (ConnectingTaskActivity.checkCertificateValidity((Map)obj) == 1) {
					if ("KeyChain".equals(((Map) obj).get("type"))) {
						String alias = (String) ((Map) obj).get("alias");
						if (this.siteDetails != null && alias != null && alias.equals(this.siteDetails.get("p12file"))) {
							this.siteDetails.remove("p12file");
						} else {
							Map siteDetail = applicationManager.findSiteByP12File(alias);
							if (siteDetail != null) {
								siteDetail.remove("p12file");
							}
						}
						deletingAliases.add(alias);
					}
				}
			}
			boolean modified = false;
			for(Object aliasObj: deletingAliases){
				String alias = (String) aliasObj;
				applicationManager.deleteCertificate(applicationManager.indexOfCertificate(alias));
				modified = true;
			}
			// State is saved and the list fetched again only when at least one alias was deleted.
			if (modified){
				applicationManager.saveState();
				certificates = applicationManager.getCertificates();
			}
		}

		Intent intent = getIntent();
		String p12file = intent.getStringExtra("p12file");
		if (p12file != null) {
			selectedCertIndex = applicationManager.indexOfCertificate(p12file);
		}

		if (intent.hasExtra("siteBundle")){
			fromSiteBundle = true;
		}

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.certificate_recycler_view);

		// use a linear layout manager
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		certificateAdapter = new CertificateListAdapter(this, this, this, certificates, selectedCertIndex);
		recyclerView.setAdapter(certificateAdapter);

		// The gesture detector uses the listener's own inner GestureListener. Item clicks go to
		// the adapter, not straight to this activity.
		RecyclerItemClickListener listener = new RecyclerItemClickListener();
		listener.gestureDetector = new GestureDetector(getBaseContext(), listener.new GestureListener());
		listener.itemClickListener = certificateAdapter;
		recyclerView.addOnItemTouchListener(listener);

		/**
		 *  If we have 'with_enroll' extra in intent
		 *  we try to find the site for the extra's value.
		 */
		if (intent.getBooleanExtra("with_enroll", false)){
			// A siteID of -1 means no id was passed. The site then comes from the serialized
			// "siteBundle" map, and falls back to the manager's selected site when that map is
			// missing.
			int siteID = intent.getIntExtra("siteID", -1);
			if (siteID == -1){
				siteDetails = (HashMap) intent.getSerializableExtra("siteBundle");
				if (siteDetails == null){
					siteDetails = applicationManager.getSite(applicationManager.selectedSite);
				}
			} else {
				siteDetails = applicationManager.getSite(siteID);
			}
		}

	}

	public static final List CERT_FIELD_NAMES = Arrays.asList(new String[] {"subject", "certuser", "issuer", "not_before", "not_after", "serial", "p12file"});
	/**
	 * DISPLAY_FIELD_NAMES and DISPLAY_VIEW_IDS are parallel: name i fills view i. Their order and
	 * length must stay matched.
	 */
	public final static String[] DISPLAY_FIELD_NAMES = {"subject", "certuser", "issuer", "serial"};
	public final static int[] DISPLAY_VIEW_IDS = {R.id.cert_info_to_mut, R.id.cert_info_subject_mut, R.id.cert_info_issuer_mut, R.id.cert_info_serial_mut};
	/**
	 * Parallel in the same way as the display arrays: "not_before" fills the first date view and
	 * "not_after" the second.
	 */
	public final static String[] DATE_FIELD_NAMES = {"not_before", "not_after"};
	public final static int[] DATE_VIEW_IDS = {R.id.cert_info_not_before_mut, R.id.cert_info_not_after_mut};

	/**
	 * Builds each dialog once per id; onPrepareDialog fills in the per-showing content. The ids
	 * are 5 (delete confirmation), 6 (details), 7 (password), 100 (storage import list) and 101
	 * (message). Any other id, such as the 0 used with errorMessage, goes to the superclass.
	 */
	@Override
	public Dialog onCreateDialog(int id)
	{
		// delete confirmation
		if(id == 5)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.are_you_sure_you_want_to_delete)
			.setPositiveButton(R.string.yes_button, new CertificateDialogClickListener(this, 1))
			.setNegativeButton(R.string.no_button, new DialogDismissClickListener(1));
			return builder.create();
		}

		// certificate details
		if(id == 6)
		{
			Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.cert_info_dialog);
			dialog.setTitle("Certificate Details");

			// The choose button leads to onClick(View), which returns selectedPosition as this
			// activity's result.
			View button = dialog.findViewById(R.id.cert_info_choose);
			button.setOnClickListener(this);

			button = dialog.findViewById(R.id.cert_info_cancel);
			button.setOnClickListener(new ClickListener(dialog, 0));
			return dialog;
		}

		// certificate password
		if (id == 7){
			return createPasswordDialog();
		}
		// import files found on storage
		if(id == 100) {
			// The built dialog is stored in mImportDialog so the storage scan can hide its
			// progress bar or dismiss it when the scan ends.
			if(mImportDialog != null){
				L.error("In createImportFilesFromSDDialog(): dialog not null", null);
			}
			View dialogContent = LayoutInflater.from(this).inflate(R.layout.import_files_dialog, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
				.setCancelable(false)
				.setView(dialogContent);

			mImportDialog = builder.create();
			return mImportDialog;
		}
		// message dialog
		if(id == 101) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// This fixed message is replaced in onPrepareDialog whenever messageDialogText is not
			// null.
			builder.setMessage("Alert")
					.setPositiveButton(R.string.button_ok, new CertificateDialogClickListener(this, 0));
			return builder.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs before every showing, so the details and delete dialogs always reflect the current
	 * selectedPosition.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog)
	{
		if(id == 6)
		{
			Map cert = (Map) certificates.get(selectedPosition);
			// Dates are stored as strings of epoch milliseconds. Locale.ROOT keeps month names
			// independent of the device language, while the time zone is the device default.
			DateFormat df = new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.ROOT);

			for (int i = 0; i < DISPLAY_FIELD_NAMES.length; i++)
				((TextView) dialog.findViewById(DISPLAY_VIEW_IDS[i])).setText((CharSequence) cert.get(DISPLAY_FIELD_NAMES[i]));
			for (int i = 0; i < DATE_FIELD_NAMES.length; i++)
			{
				TextView view = (TextView) dialog.findViewById(DATE_VIEW_IDS[i]);
				try
				{
					// A missing field also lands in the catch, because parseLong throws
					// NumberFormatException for null; the view is then given null.
					view.setText(df.format(new Date(Long.parseLong((String) cert.get(DATE_FIELD_NAMES[i])))));
				}
				catch (NumberFormatException e)
				{
					view.setText((CharSequence) cert.get(DATE_FIELD_NAMES[i]));
				}
			}
		}
		else if(id == 5)
		{
			Map cert = (Map) certificates.get(selectedPosition);
			SimpleDateFormat df = new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.ROOT);

			// not_after is parsed as epoch milliseconds; one that is not a number is shown as it is,
			// as the details dialog does.
			String notAfter;
			try
			{
				notAfter = df.format(new Date(Long.parseLong((String) cert.get("not_after"))));
			}
			catch (NumberFormatException e)
			{
				notAfter = (String) cert.get("not_after");
			}
			// Adds the certificate user and the formatted expiry to the fixed question, so the
			// user sees which certificate is about to be removed.
			String msg = getString(R.string.are_you_sure_you_want_to_delete) + "\n" + "Certificate for " + cert.get("certuser") + " until " + notAfter;
			((AlertDialog) dialog).setMessage(msg);
		}else if (id == 100){
			// Keeps mImportDialog pointing at the dialog being shown, even when onCreateDialog did
			// not set it.
			if(mImportDialog == null){
				mImportDialog = dialog;
			}
			TextView tv = dialog.findViewById(R.id.import_dialog_message);
			tv.setText(getString(R.string.import_dialog_message));

			Button cancel = (Button) dialog.findViewById(R.id.import_dialog_cancel);
			cancel.setText(getText(R.string.button_cancel));
			cancel.setOnClickListener(new DialogButtonClickHandler(1, this, dialog));

			// Set certificate file list
			mImportFiles = new ArrayList<String>();

			mImportAdapter = new ImportListItemAdapter(CertificateListActivity.this);
			mImportListView = dialog.findViewById(R.id.import_dialog_list);
			mImportListView.setAdapter(mImportAdapter);
			mImportListView.setOnItemClickListener(this);
			tv.requestLayout();

			// Start scanner on SD Card; a scan for an earlier showing stops first.
			if (mSDCardScanner != null)
				mSDCardScanner.cancel(true);
			// SERIAL_EXECUTOR runs scans one at a time. The walk starts at the external storage
			// root path.
			mSDCardScanner = (SDCardScanner) new SDCardScanner().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
					Environment.getExternalStorageDirectory().getAbsolutePath());
		}else if(id == 101) {
			String message = messageDialogText;
			if (message != null) {
				((AlertDialog) dialog).setMessage(message);
			}
		}
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	public void onItemLongPress(View childView, int position) {
		L.debugWithException("Certificate:onItemLongPress position " + position, null);
		selectedPosition = position;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_action)
			.setItems(R.array.certificate_option_menu_array, this);
		builder.create().show();
	}
	
	@Override
	public void onItemClick(View childView, int position) {
		L.debugWithException("Certificate:onItemClick position " + position, null);
		selectedPosition = position;
		showDialog(6);
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Only clicks from the storage import list act here. The chosen path is kept, and the
		// password dialog opens with nextStage set to DO_IMPORT.
		if(parent.equals(mImportListView)) {
			if(mImportFiles != null){
				selectedImportFile = (String) mImportFiles.get(position);
			}
			nextStage = NextStage.DO_IMPORT;
			showDialog(7);
		}
	}

	@Override
	public void onDestroy() {
		// Clears any pending password before the activity is destroyed.
		PasswordUtils.wipe(password);
		// A storage scan still running stops with the screen.
		if (mSDCardScanner != null)
			mSDCardScanner.cancel(true);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// Get selected certificate to send in result
		switch(v.getId()) {
		case R.id.cert_info_choose:
			Intent intent = new Intent();
			// "certPos" is the list position, which the caller uses to pick the certificate.
			intent.putExtra("certPos", selectedPosition);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.cert_list_enroll:
			// Enroll needs a site; without one the click does nothing.
			if ((siteDetails == null) || (siteDetails.isEmpty())){
				break;
			}
			Intent enroll_intent = new Intent(this, EnrollActivity.class);
			if (fromSiteBundle) {
				enroll_intent.putExtra("siteBundle", (HashMap)siteDetails);
			} else {
				enroll_intent.putExtra("name", (String)siteDetails.get("name"));
			}
			// Request code 7 matches the enroll case in onActivityResult.
			startActivityForResult(enroll_intent, 7);
			break;
		case R.id.cert_list_get_from_keystore:
			String mVpnName = null;
			if ((siteDetails != null) && (!siteDetails.isEmpty())){
				mVpnName = (String)siteDetails.get("name");
			}
			// Only RSA keys are offered, and the site name is passed as the host hint with port
			// -1. The chosen alias arrives in alias(), and is null when the user picks nothing.
			String[] keyTypes = { "RSA" };
			L.debugWithException("CertificateListActivity::onClick() choosePrivateKeyAlias call", null);
			KeyChain.choosePrivateKeyAlias(this, this, keyTypes, null, mVpnName, -1, null);
			break;
		case R.id.cert_list_import_from_storage_btn:
			// On API 30 and above, or when the permission is already held, the picker opens at
			// once. Otherwise request 511 resumes in onPermissionsGranted.
			if (Build.VERSION.SDK_INT >= 30 || EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)){
				chooseCertificateFile();
			}else {
				EasyPermissions.requestPermissions(this, getString(R.string.read_storage_rational), 511,
						Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			break;
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		
		switch(which) {
			case 0: // renew
			{
				Map cert = (Map) certificates.get(selectedPosition);
				// Which key finds the site depends on the type: pkcs#12 uses "p12file" and
				// KeyChain uses "alias". Any other type leaves cfgA null.
				String cfgA = null; // name of site config file AND/OR certificate alias
				if (cert.get("type") == null){
					L.error("Certificate type is null", null);
				}else if ("pkcs#12".equals(cert.get("type"))){
					cfgA = (String) cert.get("p12file");
				}else if ("KeyChain".equals(cert.get("type"))){
					cfgA = (String) cert.get("alias");
				}
				Map siteDetail = applicationManager.findSiteByP12File(cfgA);
				if (siteDetail != null) {
					siteDetails = siteDetail;
				} else {
					// Without a linked site there is nothing to renew against. The superclass
					// dialog 0 shows errorMessage.
					errorMessage = getText(R.string.cert_without_site) + ", can't renew";
					showDialog(0);
					break;
				}

				// Only pkcs#12 files can be renewed; KeyChain certificates get message dialog 101
				// instead.
				if (!"pkcs#12".equals(cert.get("type"))){
					messageDialogText = getString(R.string.msg_cert_token_cant_renew);
					showDialog(101);
					break;
				}

				// A password is needed when either the certificate or its site stores the string
				// "true". A null or empty array, or one starting with NUL, counts as no password.
				if ("true".equals(cert.get("cert_pass_req")) || "true".equals(siteDetails.get("cert_pass_req"))){
					//need to ask for password, unless the user has just typed it
					if (this.password == null || this.password.length == 0 || this.password[0] == '\0'){
						// showDialog does not block, so nextStage is set before the user can press
						// OK, and the dialog reads it then.
						showDialog(7);
						nextStage = NextStage.DO_RENEW;
					} else {
						doRenew(this.password);
					}
					break;
				}
				// Otherwise the password is derived from the device id and the certificate's hex
				// salt. The unused pending password is wiped.
				char[] derivedPass = PasswordDerivation.derivePassword(Utils.getDeviceId(this),
						Utils.hexStringToBytes((String) cert.get("cert_pass_salt")), false);
				if (password != null){
					PasswordUtils.wipe(password);
				}
				doRenew(derivedPass);
				break;
			}
			case 1: // delete
			{
				showDialog(5);
			}break;
		}
	}

	@Override
	public void onPause() {
		// The certificate list is saved whenever the screen leaves the foreground.
		applicationManager.saveState();
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case 7: // enroll
			{
				if (resultCode == RESULT_OK) {
					// The enrolled certificate's position is passed on as this activity's own
					// result. A missing position leaves the activity open.
					int pos = data.getIntExtra("certPos", -1);
					if (pos > -1){
						Intent intent = new Intent();
						intent.putExtra("certPos", pos);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						L.error("In CertificateListActivity(): ENROLL result doesn't contain certificate position in list", null);
					}
				}
			}break;
			case REQUEST_CHOOSE_CERT_FILE:
			{
				// The picked document is returned as a URI in the result intent.
				if (resultCode == RESULT_OK && data != null){
					// Get the Uri of the selected file
					Uri uri = data.getData();
					if (uri == null) {
						L.warning("CertificateListActivity: URI is null!", null);
						return;
					}
					// The URI string goes into the same field that a storage-list pick fills with
					// a path.
					selectedImportFile = uri.toString();
					nextStage = NextStage.DO_IMPORT;
					//Ask user for password to selected file
					AlertDialog dlg = createPasswordDialog();
					dlg.show();
				}
			}break;
			case 20:{
				// For request 20, any result other than RESULT_OK closes this screen.
				if (resultCode != RESULT_OK){
					finish();
				}
			}break;
			default:{
				L.error("In CertificateListActivity(): got activity result for an unknown request code = " + requestCode, null);
			}break;
		}
	}

	/**
	 * Handles the service's reply to a certificate renew request.
	 */
	@Override
	public void onCccReply(int requestId, int requestType, boolean status, Bundle data) {
		L.debugWithException("In CertificateListActivity::onCCCReply()", null);
		if (status){
			if (requestType == 8) {
				if (p12File != null && !p12File.isEmpty()){
					Map cert = (Map) certificates.get(selectedPosition);

					// When no user password is pending, the same device-derived password that
					// renew used is derived again to open the new file.
					if (this.password == null || this.password.length == 0 || this.password[0] == '\0'){
						//password was not derived
						this.password = PasswordDerivation.derivePassword(Utils.getDeviceId(this),
								Utils.hexStringToBytes((String) cert.get("cert_pass_salt")), false);
					}
					HashMap renewedCert = CertUtils.certInfoFromFile(p12File, this.password);
					if (renewedCert != null){
						// The renewed entry replaces the old one only if it points at the same
						// "p12file" as the selected certificate.
						if (((String)renewedCert.get("p12file")).equals(cert.get("p12file"))) {
							applicationManager.updateCertificate(p12File, renewedCert);
							certificateAdapter.notifyDataSetChanged();

							// we have successfully parsed the new certificate
							// and store it in certificate list!
							String str = String.format(getString(R.string.new_cert),
									Utils.parseCertUser(data.getString("subject"), "/"),
									new Date(data.getLong("expiration") * 1000L));
							L.debugWithException(str, null);
							Toast.makeText(this, str, Toast.LENGTH_LONG).show();

						} else {
							L.error("In CertificateListActivity(): new certificate after RENEW is in different file than before RENEW!", null);
						}
					} else {
						L.error("In CertificateListActivity(): internal error - couldn't read certificate details from file", null);
					}
				} else {
					L.error("In CertificateListActivity(): internal error - mP12File is not set", null);
				}

				//zero out the password
				PasswordUtils.wipe(password);
				password = null;
			} else {
					// A requestType outside 0 to commandNames.length - 1 is shown as its number
					// instead of a name.
					L.debugWithException("In CertificateListActivity(): got an unexpected reply: for " + (requestType >= 0 && requestType < commandNames.length ? commandNames[requestType] : Integer.toString(requestType)) + " request", null);
			}
		} else {
			L.warning("In CertificateListActivity(): " + (requestType >= 0 && requestType < commandNames.length ? commandNames[requestType] : Integer.toString(requestType)) + " request failed.", null);
		}

		super.onCccReply(requestId, requestType, status, data);
	}

	@Override
	public void onCccError(int id, String name, String message) {
		L.debugWithException("In CertificateListActivity(): got error", null);
		//zero out the password
		PasswordUtils.wipe(password);
		password = null;
		super.onCccError(id, name, message);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back and the home button both finish with RESULT_CANCELED.
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void alias(final String alias) {
		if (alias != null) {
			int length = alias.length();
			L.debugWithException("CertificateListActivity::alias(): Got alias='" + alias + "', length=" + length + ", last char=" + alias.charAt(length-1), null);
			// A new alias is added and saved, and the list is fetched again. A known alias goes to
			// DialogRunnable with its index and fresh details. Both paths reach the UI through
			// runOnUiThread.
			int ind = applicationManager.indexOfCertificate(alias);
			HashMap keyChainCert = CertUtils.keyChainCertInfo(this, alias);
			if(ind == -1) {
				if(keyChainCert != null) {
					applicationManager.addCertificate(keyChainCert);
					applicationManager.saveState();
					certificates = applicationManager.getCertificates();
					runOnUiThread(new CertificateImportTask(this, 6));
				} else {
					L.error("In CertificateListActivity: couldn't get certificate details for alias = " + alias, null);
				}
			} else {
				runOnUiThread(new DialogRunnable(this, ind, keyChainCert, 0));
			}
		} else {
			L.info("In CertificateListActivity::alias() got null alias");
		}
	}
	
	@Override
	public void updateSiteAndContinue() {
		L.debugWithException("In CertificateList::updateSiteAndContinue()", null);

		// The certificate is read before the superclass call, using the current selectedPosition.
		Map cert = (Map) certificates.get(selectedPosition);

		super.updateSiteAndContinue();

		boolean skipPassword = true;
		if ("pkcs#12".equals(cert.get("type"))){
			// The user's password is used only for a pkcs#12 file that requires one and when a
			// password is pending. Otherwise the device-derived password is used, including after
			// the error below.
			if ("true".equals(cert.get("cert_pass_req")) || "true".equals(siteDetails.get("cert_pass_req"))) {
				//need to use custom password
				if (this.password == null || this.password.length == 0 || this.password[0] == '\0') {
					L.error("In CertificateList::updateSiteAndContinue() certificate is encrypted using user's password but it is not available", null);
				} else {
					skipPassword = false;
				}
			}
		}

		char[] derivedPass;
		if (!skipPassword){
			derivedPass = this.password;
		} else {
			derivedPass = PasswordDerivation.derivePassword(Utils.getDeviceId(this),
					Utils.hexStringToBytes((String) cert.get("cert_pass_salt")), false);
		}
		// Makes doRenew send the other request variant below.
		renewPending = true;
		doRenew(derivedPass);
	}

	/**
	 * One-shot flag: doRenew clears it on the same call that reads it.
	 */
	public boolean renewPending = false;

	public void doRenew(char[] pass2Pkcs12){
		L.debugWithException("In CertificateList::doRenew()", null);
		Map cert = (Map) certificates.get(selectedPosition);
		p12File = (String) cert.get("p12file");
		// The request bundle comes from siteDetails and the selected file, and the password is
		// added under "p12pass". siteDetails must be set, as renew and updateSiteAndContinue
		// ensure.
		Bundle xtra = Requests.constructP12Request(siteDetails, p12File);
		xtra.putCharArray("p12pass", pass2Pkcs12);
		boolean tr;
		if(renewPending){
			renewPending = false;
			tr = showProgress(R.string.renewing, R.string.renewfailed,
					0, 24, false, (String)siteDetails.get("name"), xtra , false);
		}else{
			tr = showProgress(R.string.renewing, R.string.renewfailed,
					0, 8, true, (String)siteDetails.get("name"), xtra , false);
		}
		// showProgress returns false when the service is busy, and nothing is sent.
		if (!tr){
			//service is executing another request
			Toast.makeText(this, "Service is handling another request", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The stored entry is marked as needing the user's password. The list is fetched again before
	 * CertificateImportTask runs on the UI thread.
	 */
	public void storeRenewedCertificate(String p12file, HashMap certDetails){
		certDetails.put("p12file", p12file);
		certDetails.put("cert_pass_req", "true");

		applicationManager.addCertificate(certDetails);
		certificates = applicationManager.getCertificates();
		runOnUiThread(new CertificateImportTask(this, 4));
	}

	public AlertDialog createPasswordDialog(){
		LayoutInflater factory = LayoutInflater.from(this);
		View passView = factory.inflate(R.layout.cert_password_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so only OK or Cancel closes it. OK passes the inflated view, which holds
		// the typed password.
		builder.setMessage("Enter certificate password")
				.setCancelable(false)
				.setView(passView)
				.setPositiveButton(R.string.button_ok,
						new CertificateDialogListener(this, passView, 0))
				.setNegativeButton(R.string.button_cancel, new CertificateDialogClickListener(
						this, 2));

		AlertDialog pwd =  builder.create();
		return pwd;
	}

	/**
	 * Request code for picking a certificate file to import.
	 */
	private static final int REQUEST_CHOOSE_CERT_FILE = 512;

	/**
	 * Opens a document picker to let the user choose a certificate file for import.
	 * A successful result carries the URI of the chosen file.
	 */
	public void chooseCertificateFile() {
		try {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			// Any MIME type is accepted, so the picker itself does no file type check.
			intent.setType("*/*");
			startActivityForResult(intent, REQUEST_CHOOSE_CERT_FILE);
		} catch (Throwable th) {
			L.error("CertificateListActivity: userChooseCertificate " + th, null);
			// Showing the Toast is guarded too, so a failure here cannot escape.
			try {
				Toast.makeText(this, "Failed to start activity for import", Toast.LENGTH_LONG).show();
			} catch (Throwable th2) {
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// 511 is the code onClick uses when it asks for storage read access.
		if (requestCode == 511) {
			chooseCertificateFile();
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
	}

	/**
	 * Filled by the storage scan through onProgressUpdate and read by ImportListItemAdapter and
	 * the import list's click handler by position.
	 */
	public ArrayList mImportFiles = null;
	public ImportListItemAdapter mImportAdapter = null;
	public Dialog mImportDialog = null;
	public SDCardScanner mSDCardScanner = null;
	public String selectedImportFile = null;
	
	public ListView mImportListView = null;

	public String messageDialogText = null;

	/**
	 * Walks the directory tree from each given path on a background thread. It hands every .p12 or
	 * .pfx path to CallbackRunnable on the UI thread. When the walk ends, it hides the dialog's
	 * progress bar, and if nothing was found it swaps the import dialog for message dialog 101.
	 */
	public class SDCardScanner extends AsyncTask<String, String, Void> {
		public final static int INITIAL_STATE = 0;

		@Override
		public final void onProgressUpdate(String... values) {
			for (String fileName : values) {
				// Each new path is added once, and the list view is refreshed after each value.
				if(mImportFiles != null && !mImportFiles.contains(fileName)) {
					mImportFiles.add(fileName);
					L.debugWithException("CertificateListActivity: found certificate '" + fileName + "' to import", null);
				} else {
					L.error("CertificateListActivity: search for files task is running but initialization didn't take place!", null);
				}
				if(mImportAdapter != null)
					mImportAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public final Void doInBackground(String... paths) {
			for (String sdcardFile: paths) {
				// Initialize list of possible directories to process
				List<String> dirList = new LinkedList<String>();
				File f = new File(sdcardFile);
				// Cancellation is checked once per directory, so a cancelled scan stops after
				// finishing its current listing.
				while(!isCancelled()) {
					// Get all files in current directory
					File files[] = f.listFiles();
					// listFiles returns null for an unreadable directory, which is then skipped.
					if(files != null) {
						for (File file : files) {
							String filename = file.getAbsolutePath();
							if(file.isFile()) {
								// Offer PKCS#12 files for import
								if(filename.endsWith(".p12") || filename.endsWith(".pfx")) {
									runOnUiThread(new CallbackRunnable(this, filename, INITIAL_STATE));
								}
							} else {
								if(!filename.equals(".") && !filename.equals("..")) {
									dirList.add(filename);
								}
							}
						}
					}
					// The walk of this root ends once no directories are left on the stack.
					if(dirList.isEmpty()) {
						break;
					} else {
						f = new File(dirList.remove(dirList.size() - 1));
					}
				}
			}
			return null;
		}

		@Override
		public final void onPostExecute(Void result) {
			// Runs on the UI thread after the walk, and only while the import dialog reference
			// exists.
			if(CertificateListActivity.this.mImportDialog != null) {
				CertificateListActivity.this.mImportDialog.findViewById(R.id.import_dialog_progress_bar).setVisibility(View.GONE);
				if(CertificateListActivity.this.mImportFiles != null) {
					if(CertificateListActivity.this.mImportFiles.isEmpty()) {
						try {
							CertificateListActivity.this.mImportDialog.dismiss();
							// removeDialog(100) drops the cached dialog, so the next
							// showDialog(100) builds it again.
							CertificateListActivity.this.removeDialog(100);
							CertificateListActivity.this.messageDialogText = getString(R.string.import_empty);
							CertificateListActivity.this.showDialog(101);
							L.debugWithException("CertificateListActivity: couldn't find certificates on SD card to import", null);
						} catch (Throwable th) {
						}
					}
				} else {
					L.error("CertificateListActivity: search for files finished but initialization didn't take place!", null);
				}
			}
		}
	}

	/**
	 * Reads mImportFiles directly. getItem returns null, so the click handler takes paths from
	 * mImportFiles by position.
	 */
	public class ImportListItemAdapter extends BaseAdapter {
		public final LayoutInflater inflater;
		
		public ImportListItemAdapter(CertificateListActivity activity) {
			inflater = LayoutInflater.from(activity);
		}

		@Override
		public int getCount() {
			if(mImportFiles != null)
				return mImportFiles.size();
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			String certFileName = (String) mImportFiles.get(position);
			// The row shows the text between the last separator and the last dot. For
			// "/sdcard/certs/user.p12", nameIndex is 13 and becomes 14, extIndex is 18, and the
			// row shows "user".
			int nameIndex = certFileName.lastIndexOf(File.separator);
			int extIndex = certFileName.lastIndexOf('.');

			// Recycled rows reuse the ViewHolder stored in their tag, which avoids looking up the
			// text view again.
			if (convertView == null) {
				// Create a ViewHolder, inflate the custom list item layout, and cache the ViewHolder
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.import_list_item, null);
				holder.subjectView = (TextView) convertView.findViewById(R.id.import_list_item_subject);
				convertView.setTag(holder);
			} else {
				// Recycle ViewHolder
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Set the resources on the list item
			holder.subjectView.setText(certFileName.substring(++nameIndex, extIndex));
			return convertView;
		}

		public class ViewHolder {
			public TextView subjectView;
		}
	}
}
