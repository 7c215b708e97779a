/*
 * Builds and runs the sign-in screen for one VPN site and turns what the user types into a char
 * array secret for the hosting activity. onCreateView reads the argument bundle (site id, user,
 * challenge, done flag, current factor, certificate expiry), loads the site map from
 * ApplicationManager and picks an authMethod index that decides which input rows are shown or
 * hidden. onClick recomputes that index, builds the secret from the visible fields and checks the
 * required ones. It then calls MainHandler.connectSite, or first polls the sync controller on the
 * shared main-thread handler when the VPN is not yet DISCONNECTED. The same secret array is wiped
 * before each rebuild and in onDestroy, and the host activity must implement OnConnectListener and
 * also be a MainHandler.
 */
package com.velrino.VPN;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.data.AuthSchemeInfo;
import com.velrino.VPN.data.AuthenticationMethod;
import com.velrino.VPN.data.SecurIdType;
import com.velrino.VPN.utils.PasswordUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import unnamed.AuthFragmentRunnable;
import unnamed.DialogDismissClickListener;
import unnamed.HideKeyboardOnDoneListener;
import unnamed.MainHandlerClickListener;

/**
 * The fragment is itself the editor-action, click and checked-change listener; setup code
 * registers `AuthFragment.this` on buttons and the unmask checkbox, so one instance handles all
 * events of its screen.
 */
public class AuthFragment extends Fragment implements TextView.OnEditorActionListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, Constants
{

  /**
   * Marker interface with no methods: onAttach only uses it to verify the host type, and the
   * stored reference is later cast to Activity and to MainHandler.
   */
  public static interface OnConnectListener {};

  /* Activity which embeds this fragment must implement OnConnectListener; it is used for connecting
   * from the authentication screen.
   */
  public OnConnectListener connectListener;

  /* View references */
  public View rootView;
  /**
   * Assigned only in setupKeyfob, so in every other layout it stays null; onCheckedChanged checks
   * for null and visibility before touching it.
   */
  public EditText secretInput;
  /**
   * Assigned in onCreateView before setupKeyfob, setupPinpad or showConnectButtons run, since
   * those methods dereference it directly.
   */
  public EditText passwordInput;
  public EditText userInput;
  /**
   * Points at either the Connect button or, after showConnectButtons, the Continue button;
   * onEditorAction clicks whichever one is stored here.
   */
  public Button connectButton;

  /* variables from the bundle */
  public int authMethod;               /* currently active method index (see Utils.authTypeIndex() for the mapping) */
  /**
   * Loaded with applicationManager.getSite(siteId) and may be null, in which case onCreateView
   * skips all method-specific setup and leaves the connect button unwired.
   */
  public Map siteInfo;                 /* Map with attributes of the site being used */
  public AuthSchemeInfo currentFactor; /* if multi-factor authentication scheme is used, the current factor */
  /**
   * Starts as an empty array in onCreateView, is wiped with PasswordUtils.wipe before onClick
   * builds a new one and again in onDestroy, and is passed as-is to connectSite.
   */
  public char [] secret;               /* secret will be set only once connect is pressed */
  /**
   * Read from the "siteID" argument, defaulting to -1 when the key is absent.
   */
  public int siteId;
  public String username;
  public Map certInfo;
  public ProgressDialog progressDialog = null;
  public ApplicationManager applicationManager;

  /**
   * A non-empty challenge switches both onCreateView and onClick to the challenge/response path.
   */
  public String challenge;
  /**
   * Compared only against the literal string "true"; any other value, including the empty default,
   * counts as not done.
   */
  public String done;

  /**
   * Static and bound to the main looper, so it is shared by every instance and all posted
   * runnables run on the UI thread regardless of the caller's thread.
   */
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Posts an AuthFragmentRunnable built with code 0 for the given fragment; checkStatus in onClick
   * uses this when the VPN is already disconnected.
   */
  public static void postUpdate(final AuthFragment self)
  {
    mainHandler.post (new AuthFragmentRunnable (self, 0));
  }

  /**
   * Once the previous session is down, the connect goes ahead as a plain update.
   */
  public static void refresh(final AuthFragment self)
  {
    // Adds no step of its own; it only delegates to postUpdate.
    postUpdate (self);
  }

  /*
   * Maps 'selected_securid' attribute of the site Map to a valid authentication method ID (int value):
   *  1) If current auth method is not SecurID returns the default
   *  2) If 'selected_securid' attribute does not exist - returns default
   *  3) If 'selected_securid' attribute value is an int > 0 - returns the attribute value, else - default
   */
  public static int selectAuthId(Map siteInfo, AuthSchemeInfo currentFactor)
  {
    // The factor's own id is the fallback for every rejected case. Example: type SECURE_ID with
    // "selected_securid" = "7" returns 7, while "0", "-3", "" or "null" return toId().
    int defaultId = currentFactor.toId();

    // The short-circuit means the attribute is only consulted for SecurID factors; every other
    // factor type returns its own id even when the key exists.
    if (currentFactor.type != AuthenticationMethod.AUTH_METHOD_SECURE_ID || !siteInfo.containsKey ("selected_securid"))
    {
      return defaultId;
    }

    // The cast assumes a String value; any other type would throw ClassCastException here.
    String value = (String)siteInfo.get ("selected_securid");

    // TextUtils.isEmpty covers both null and ""; the literal text "null" is also treated as
    // absent.
    if (TextUtils.isEmpty (value) || "null".equals (value))
    {
      return defaultId;
    }

    // A non-numeric value makes Integer.parseInt throw NumberFormatException, which is not caught
    // here and reaches the caller.
    int retVal = Integer.parseInt (value);

    if (retVal > 0)
    {
      return retVal;
    }

    return defaultId;
  }

  /*
   * Safely request focus
   */
  public static void requestFocusSafely(View view, String caller)
  {
    // Only SecurityException is caught and logged with the caller's name; any other exception from
    // requestFocus propagates.
    try 
    { 
      view.requestFocus();
    }
    catch (SecurityException e) 
    { 
      L.warning("AuthFragment::" + caller + "(): failed to request focus", e); 
    };
  }

  /*
   * If a user name is already filled in, focus on the password input,
   * otherwise - focus on the user name input.
   */
  public final void focusEmptyInput(String caller)
  {
    // Decides on the username field, which may hold the bundle user or the certificate user, not
    // on what the user input currently shows.
    if (!Utils.isEmpty(username))
    {  
      requestFocusSafely (passwordInput, caller);
    }
    else
    {  
      requestFocusSafely (userInput, caller);
    }
  }

  /*
   * Hide the input line with the specified ID
   */
  public final void hideRow(int id)
  {
    // GONE removes the row from layout entirely, and the matching edit text is also made
    // unfocusable so keyboard focus navigation skips the hidden field.
    View row = rootView.findViewById (id);
    row.setVisibility (View.GONE);

    if (id == R.id.auth_screen_user_input_row)
    {
	rootView.findViewById (R.id.auth_screen_user_input_edit).setFocusable (false);
    }
    else if (id == R.id.auth_screen_secret_input_row)
    { 
      rootView.findViewById (R.id.auth_screen_secret_input_edit).setFocusable (false);
    }
    else if (id == R.id.auth_screen_password_input_row)
    {  
      rootView.findViewById (R.id.auth_screen_password_input_edit).setFocusable (false);
    }
    else 
    {
      // The row is already hidden above, so an unrecognised id still disappears; only the
      // focusable update is skipped and an error is logged.
      L.error ("In AuthFragment.hideRow(): unknown row id", null);
    }
  }

  /*
   * Configure the UI to collect data for securID auth using keyfob.
   * In this case secretInput will hold the PIN of the keyfob
   * and passwordInput will contain the dynamic passcode from the fob.
   * Secret will combine content of both fields.
   */
  public final void setupKeyfob()
  {
    // Makes the secret row visible and focusable again, undoing any earlier hideRow on it.
    rootView.findViewById (R.id.auth_screen_secret_input_row).setVisibility (View.VISIBLE);
    rootView.findViewById (R.id.auth_screen_secret_input_edit).setFocusable (true);

    // set pin hint
    secretInput = (EditText)rootView.findViewById (R.id.auth_screen_secret_input_edit);
    secretInput.setHint (R.string.input_pin_hint);

    // set passcode hint and display - invisible
    passwordInput.setHint (R.string.input_passcode_hint);
    // A numeric input type combined with the password transformation gives a digits-only field
    // whose characters are masked until the unmask box is checked.
    passwordInput.setInputType (InputType.TYPE_CLASS_NUMBER);
    passwordInput.setTransformationMethod (PasswordTransformationMethod.getInstance());

    // Shows the unmask checkbox; onCheckedChanged then toggles masking on both the passcode and
    // the PIN fields.
    rootView.findViewById (R.id.auth_screen_unmask_row).setVisibility (View.VISIBLE);

    CheckBox checkBox = (CheckBox)rootView.findViewById (R.id.auth_screen_unmask);
    checkBox.setOnCheckedChangeListener (AuthFragment.this);

    // Must run after the rows are configured so focus lands on a visible field.
    focusEmptyInput ("setupKeyfob");
  }

  /*
   * Configure the UI to collect data for securID auth using pinpad.
   * In this case passwordInput will contain the PIN + passcode entered by user.
   * Secret will get input from passwordInput.
   */
  public final void setupPinpad()
  {
    // Hides the PIN row, so secretInput is never assigned in this layout and onCheckedChanged
    // toggles only the password field.
    hideRow (R.id.auth_screen_secret_input_row);

    // set passphrase hint and display - invisible
    passwordInput.setHint (R.string.input_passphrase_hint);
    // Same numeric, masked field as the keyfob layout, but here it carries PIN and passcode
    // together.
    passwordInput.setInputType (InputType.TYPE_CLASS_NUMBER);
    passwordInput.setTransformationMethod (PasswordTransformationMethod.getInstance());

    rootView.findViewById (R.id.auth_screen_unmask_row).setVisibility (View.VISIBLE);

    CheckBox checkBox = (CheckBox)rootView.findViewById (R.id.auth_screen_unmask);
    checkBox.setOnCheckedChangeListener (AuthFragment.this);

    focusEmptyInput ("setupPinpad");
  }

  /*
   * Replace the Connect button with the Continue/Cancel button box
   * and set up their listeners.
   */
  public final void showConnectButtons(boolean unmaskNeeded)
  {
    // The Connect button is hidden and made unfocusable, so keyboard navigation moves between
    // Continue and Cancel only.
    View locView = rootView.findViewById (R.id.auth_screen_connect);
    locView.setVisibility (View.GONE);
    locView.setFocusable (false);

    rootView.findViewById (R.id.auth_screen_button_box).setVisibility (View.VISIBLE);

    // Only the challenge path passes true; factor screens that call this after setupKeyfob or
    // setupPinpad have already shown the checkbox.
    if (unmaskNeeded)
    {
      rootView.findViewById (R.id.auth_screen_unmask_row).setVisibility (View.VISIBLE);
      CheckBox checkBox = (CheckBox)rootView.findViewById (R.id.auth_screen_unmask);
      checkBox.setOnCheckedChangeListener (AuthFragment.this);
    }

    rootView.findViewById (R.id.auth_screen_continue).setEnabled (true);
    rootView.findViewById (R.id.auth_screen_cancel).setEnabled (true);
    rootView.findViewById (R.id.auth_screen_cancel).setOnClickListener (AuthFragment.this);

    // Reassigning connectButton makes onEditorAction click Continue; in onClick the Continue id
    // skips the VPN status polling that Connect goes through.
    connectButton = (Button)rootView.findViewById (R.id.auth_screen_continue);
    connectButton.setEnabled (true);
    connectButton.setOnClickListener (AuthFragment.this);
  }


  /*
   * Called whenever the fragment is being attached to the activity (so we can get a reference to the listener).
   */
  @Override
  public final void onAttach (final Activity activity)
  {
    // Logged before super.onAttach so the attach is recorded even if the cast below fails.
    L.debugWithException ("AuthFragment::onAttach()", null);

    // The cast result is kept as the listener; a non-implementing host gets a ClassCastException
    // whose message names the activity.
    super.onAttach(activity);

    try
    {
      /* Instantiate the OnConnect listener so we can send events to the host */
      connectListener = (OnConnectListener)activity;
    }
    catch (final ClassCastException e)
    {
      /* The hosting activity does not implement the various callback interfaces */
      throw new ClassCastException (activity + " must implement OnConnectListener");
    }
  }

  /*
   * Called to create the content view for this Fragment (parsing the XML, building the
   * java objects).
   */
  @Override
  public final View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The "with state" suffix only marks in the log whether the view is being recreated.
    String debug_str = "AuthFragment::onCreateView()";
    if (savedInstanceState != null)
    {
      debug_str += " with state";
    }

    L.debugWithException (debug_str, null);

    try
    {
      // Diagnostics only: any Throwable while reading the sync status is caught and logged, so it
      // cannot stop view creation. This local shadows the field, which is assigned later.
      ApplicationManager applicationManager = (ApplicationManager)getActivity().getApplication();
      L.debugWithException ("AuthFragment::onCreateView() VPNStatus " + getString (applicationManager.getSyncController().getStatus().textResId), null);
    }
    catch (Throwable t)
    {
      L.warning ("AuthFragment::onCreateView() VPNStatus " + t, null);
    }

    /* all our parameters are sent to us as a bundled object to the fragment interface */
    final Bundle bundle = getArguments();

    // All inputs of the screen come from the argument bundle, which is logged in full before use.
    L.debugWithException ("AuthFragment::onCreateView() " + Utils.bundleToString (bundle), null);

    // get the site name from bundle
    String siteName = bundle.getString ("name", "");
    // The expiry value may be epoch milliseconds or a formatted date string; both forms are
    // handled in the certificate branch.
    String certNotAfterTs = bundle.getString ("certnotafter", "");

    // this line actually inflates the auth screen
    rootView = inflater.inflate (R.layout.auth_screen, container, false);

    // A fresh empty array gives onClick and onDestroy a non-null secret to wipe and check.
    secret = new char [0];

    applicationManager = (ApplicationManager)getActivity().getApplication();

    // -1 is used when the bundle carries no "siteID".
    siteId = bundle.getInt ("siteID", -1);

    siteInfo = applicationManager.getSite (siteId);

    username = bundle.getString ("user", "");
    challenge = bundle.getString ("challenge", "");
    done = bundle.getString ("done", "");

    L.debugWithException ("AuthFragment::setupFields() bundle " + Utils.bundleToString(bundle), null);

    if (siteInfo != null) {
      L.verbose ("AuthFragment::setupFields() SiteInfo " + Utils.mapToString(siteInfo));


      // currentFactor is only read from the bundle when the site defines "authentication_realms";
      // without a factor, authMethod comes from the site's "authString".
      if (siteInfo.containsKey ("authentication_realms"))
      {
        currentFactor = bundle.getParcelable ("current_factor");

        if (currentFactor != null)
        {
          // With a factor the index is the factor id, or a positive "selected_securid" override
          // for SecurID factors.
          authMethod = selectAuthId (siteInfo, currentFactor);
        }
        else
        {
          authMethod = Utils.authTypeIndex ((String)siteInfo.get ("authString"));
        }
      }
      else
      {
        authMethod = Utils.authTypeIndex ((String)siteInfo.get ("authString"));
      }

      // Certificate data is loaded when an expiry was passed, or when there is no factor and
      // authMethod is 1, or when the factor type is CERTIFICATE. Example: no factor and authString
      // mapping to 1 looks up the site's "p12file".
      if (!TextUtils.isEmpty (certNotAfterTs) || (currentFactor == null ? authMethod == 1 : currentFactor.type == AuthenticationMethod.AUTH_METHOD_CERTIFICATE))
      {
        certInfo = applicationManager.findCertificate ((String)siteInfo.get ("p12file"));

        if (certInfo == null)
        {
          L.error ("In AuthFragment: site is set with certificate authentication, but I can't get the certificate information!", null);
        }
        else
        {
          // The certificate's "certuser" replaces the user name taken from the bundle, and it is
          // what the user field and the "with_cert" text show.
          username = (String)certInfo.get ("certuser");
        }
      }
    }
    else
    {
      L.error ("AuthFragment::setupFields() no SiteInfo", null);
    }

    /*
     * Chromebook workaround: handle the Done action on the input fields
     */
    if (Build.MODEL.toLowerCase().contains ("chromebook"))
    {
      EditText userInput = (EditText)rootView.findViewById (R.id.auth_screen_user_input_edit);
      userInput.setImeOptions (EditorInfo.IME_ACTION_DONE);
      userInput.setOnEditorActionListener (new HideKeyboardOnDoneListener (this, userInput));
      EditText passwordInput = (EditText)rootView.findViewById (R.id.auth_screen_password_input_edit);
      passwordInput.setImeOptions (EditorInfo.IME_ACTION_DONE);
      passwordInput.setOnEditorActionListener (new HideKeyboardOnDoneListener (this, passwordInput));
      EditText secretInput = (EditText)rootView.findViewById (R.id.auth_screen_secret_input_edit);
      secretInput.setImeOptions (EditorInfo.IME_ACTION_DONE);
      secretInput.setOnEditorActionListener (new HideKeyboardOnDoneListener (this, secretInput));
    }

    /* Show the header image in portrait orientation only */
    View header_img = rootView.findViewById (R.id.header_img);
    if (header_img != null)
    {
      // Orientation is read only when the view is created, so a rotation that recreates the view
      // re-evaluates it.
      header_img.setVisibility (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
    }

    // set server name text view
    TextView site_name = (TextView)rootView.findViewById (R.id.auth_screen_server_name_text);
    site_name.setText (siteName);

    // set username
    userInput = (EditText)rootView.findViewById (R.id.auth_screen_user_input_edit);
    // Shows the bundle user or, for certificate sites, the certificate user.
    userInput.setText (username);

    // set password label
    passwordInput = (EditText)rootView.findViewById (R.id.auth_screen_password_input_edit);

    // The challenge path always returns from inside this block, so the authMethod switch and the
    // Connect button wiring below never run for it.
    if (!Utils.isEmpty (challenge))
    {
      hideRow (R.id.auth_screen_secret_input_row);

      // Tabs in the challenge text are turned into line breaks so multi-line prompts display as
      // separate lines.
      challenge = challenge.replace ('\t', '\n');

      // With done set to "true", only a warning is logged and the view is returned with no input
      // handling set up.
      if ("true".equals (done))
      {
        L.warning ("AuthFragment called for final challenge (i.e. done is true)", null);
      }
      else
      {
        // getInt returns 0 when "factor_number" is missing, so the factor-specific handling needs
        // both a factor object and a later factor position.
        if (currentFactor != null && bundle.getInt ("factor_number") > 0)
        {
          // A new factor of a multi-factor scheme gets its own password or SecurID form instead of
          // a challenge prompt.
          if (bundle.getBoolean ("is_new_factor"))
          {
            // The user name is refreshed only when one is already known: from the bundle "user"
            // when the key exists, else from the site's "user" attribute.
            if (!TextUtils.isEmpty (username))
            {
              if (bundle.containsKey ("user"))
              {
                username = bundle.getString ("user");
              }
              else
              {
                // siteInfo is reloaded once here because it may have been null when first looked
                // up.
                if (siteInfo == null)
                {
                  siteInfo = applicationManager.getSite (siteId);
                }

                if (siteInfo != null)
                {
                  username = (String)siteInfo.get ("user");
                }
              }
            }

            AuthenticationMethod type = currentFactor.type;

            // Same layout as authMethod 0, but with the user field locked to the known name and
            // Continue/Cancel instead of Connect; returns early.
            if (type == AuthenticationMethod.AUTH_METHOD_PASSWORD)
            {
              hideRow (R.id.auth_screen_secret_input_row);
              passwordInput.setHint (R.string.password_hint);
              focusEmptyInput ("setupPassword");
              if (!TextUtils.isEmpty (username))
              {
                userInput.setText (username);
                userInput.setEnabled (false);
              }

              L.debugWithException ("AuthFragment: new factor - showing password", null);
              showConnectButtons (false);

              return rootView;
            }

            // The factor's secureIdType chooses the layout: PINPAD gets a single combined field,
            // anything else gets separate PIN and passcode fields.
            if (type == AuthenticationMethod.AUTH_METHOD_SECURE_ID)
            {
              if (currentFactor.secureIdType == SecurIdType.PINPAD)
              {
                setupPinpad();
                L.debugWithException ("AuthFragment: new factor - showing pinpad", null);
              }
              else
              {
                setupKeyfob();
                L.debugWithException ("AuthFragment: new factor - showing keyfob", null);
              }

              if (!TextUtils.isEmpty (username))
              {
                userInput.setText (username);
                userInput.setEnabled (false);
              }

              showConnectButtons (false);

              return rootView;
            }

            // Other factor types fall through to the generic challenge display below.
            L.debugWithException ("AuthFragment: new factor - showing challenge", null);
          }
          else if (currentFactor.type == AuthenticationMethod.AUTH_METHOD_SECURE_ID)
          {
            // For a SecurID factor that is not new, the challenge is prefixed with entry 2 of the
            // auth_array resource and ": ", so "Enter next code" becomes "<entry>: Enter next
            // code".
            challenge = getResources().getStringArray (R.array.auth_array)[2] + ": " + challenge;
          }
        }

        // Challenges longer than 11 characters go into a separate text view that replaces the user
        // row. Example: "PIN?" (4 chars) is formatted into the disabled user field via
        // R.string.challenge, while a 30-character prompt uses the long view.
        if (challenge.length() > 11)
        {
          hideRow (R.id.auth_screen_user_input_row);
  
          TextView view = (TextView)rootView.findViewById (R.id.auth_screen_long_challenge);
          view.setVisibility (View.VISIBLE);
          view.setText (challenge);
  
          passwordInput.setHint (null);
        }
        else
        {
          userInput.setText (String.format (getString (R.string.challenge), challenge));
          userInput.setEnabled (false);
  
          passwordInput.setHint (R.string.response_hint);
        }

        // The response is always typed into the password field, and focus moves from it to
        // Continue.
        requestFocusSafely (passwordInput, "setupChallenge");
        passwordInput.setNextFocusDownId (R.id.auth_screen_continue);
  
        // Passing true shows the unmask checkbox so the response can be checked before sending.
        showConnectButtons (true);
      }

      return rootView;
    }

    // Without siteInfo none of this runs: the view keeps its layout defaults and the Connect
    // button gets no listener.
    if (siteInfo != null) {
      L.debugWithException ("AuthFragment::onCreateView() auth method " + authMethod, null);

      switch(authMethod)
      {
        case 2:
          setupKeyfob();
          break;
  
        case 4:
	  setupPinpad();
          break;
  
        case 0:
          hideRow (R.id.auth_screen_secret_input_row);
          passwordInput.setHint (R.string.password_hint);
          focusEmptyInput ("setupPassword");
          break;
  
        // Only the user field stays visible; IME_ACTION_GO and the focus link let the keyboard
        // action lead straight to Connect.
        case 3:
          hideRow (R.id.auth_screen_secret_input_row);
          hideRow (R.id.auth_screen_password_input_row);
          userInput.setNextFocusDownId (R.id.auth_screen_connect);
          userInput.setImeOptions (EditorInfo.IME_ACTION_GO);
          break;
  
        // Methods 1 and 6 show the "with_cert" text filled with the user name (the certificate
        // user when one was found) in place of the user row.
        case 1:
        case 6:
        {
	  hideRow (R.id.auth_screen_user_input_row);
	  hideRow (R.id.auth_screen_secret_input_row);
  
          TextView view = (TextView)rootView.findViewById (R.id.auth_screen_long_challenge);
          view.setText (String.format (getString (R.string.with_cert), username));
          view.setVisibility (View.VISIBLE);
  
          // The password row stays only for method 1 when the certificate reports "cert_pass_req"
          // as "true"; method 6 always hides it.
          if (authMethod == 1)
          {
            if (certInfo != null && "true".equals (certInfo.get ("cert_pass_req")))
            {
              passwordInput.setHint (R.string.input_cert_password_hint);
              requestFocusSafely (passwordInput, "setupCertificate");
            }
            else
            {
              hideRow (R.id.auth_screen_password_input_row);
            }
          }
          else
          {
            hideRow (R.id.auth_screen_password_input_row);
          }

          if (!Utils.isEmpty (certNotAfterTs))
          {
            Date certNotAfter = null;

            try
            {
              // The epoch-millisecond form is tried first; a NumberFormatException moves on to the
              // date-string form.
              certNotAfter = new Date (Long.parseLong (certNotAfterTs));
            }
            catch (NumberFormatException e)
            {
              /* milliseconds value not available, try string date format */
              DateFormat dateFormat = new SimpleDateFormat ("d MMM yyyy HH:mm:ss z", Locale.ROOT);
              // The format is fixed to Locale.ROOT so parsing does not depend on the device
              // locale.
              try
              {
                certNotAfter = dateFormat.parse (certNotAfterTs);
              }
              catch (ParseException pe)
              {
                // A failed parse is only logged; certNotAfter stays null and no expiry warning is
                // shown.
                L.error ("In AuthFragment(): certificate expiration time stamp erroneous (value=" + certNotAfterTs + ")", pe);
              }
            }

            if (certNotAfter != null)
            {
              Date now = new Date();
              // 24 * 3600 * 1000 is 86,400,000 and fits in an int; the long division truncates
              // toward zero. Example: expiry 36 hours ahead gives 1, 12 hours ago gives 0, three
              // days ago gives -3.
              long daysLeft = (certNotAfter.getTime() - now.getTime()) / (24 * 3600 * 1000);

              // Any value below 30, including zero and negatives for an expired certificate, shows
              // the cert_expiration message with that day count in the error view.
              if (daysLeft < 30)
              {
                String message = String.format (getString (R.string.cert_expiration), Long.valueOf (daysLeft));
                view = (TextView)rootView.findViewById (R.id.auth_screen_error);
                view.setVisibility (View.VISIBLE);
                view.setText (message);
              }
            }
          }
        }
        break;

        // Method 5 uses the same PIN plus passcode layout as method 2.
        case 5:
          setupKeyfob();
          break;

        default:
          /* NOP, use the default one */
          break;
      }
  
  
      // Factor settings are applied after the switch, so they override the hints and visibility it
      // set.
      if (currentFactor != null)
      {
        // An identity-provider factor hides all three input rows and shows only the with_idp text.
        if (currentFactor.type == AuthenticationMethod.AUTH_METHOD_IDENTITY_PROVIDER)
        {
          hideRow (R.id.auth_screen_user_input_row);
          hideRow (R.id.auth_screen_secret_input_row);
          hideRow (R.id.auth_screen_password_input_row);
          TextView view = (TextView)rootView.findViewById (R.id.auth_screen_long_challenge);
          view.setText (R.string.with_idp);
          view.setVisibility (View.VISIBLE);
        }
  
        // Custom display strings from the factor replace the user hint, password hint and header
        // text only when they are non-empty.
        if (!TextUtils.isEmpty (currentFactor.customDisplayUsername))
        {
          userInput.setHint (currentFactor.customDisplayUsername);
        }
  
        if (!TextUtils.isEmpty (currentFactor.customDisplayPassword))
        {
          passwordInput.setHint (currentFactor.customDisplayPassword);
        }
  
        if (!TextUtils.isEmpty (currentFactor.customDisplayHeader))
        {
          TextView view = (TextView)rootView.findViewById (R.id.auth_screen_long_challenge);
          view.setVisibility (View.VISIBLE);
          view.setText (currentFactor.customDisplayHeader);
        }
      }

      // Cancel is wired only for a later factor (factor_number above 0); on the first factor this
      // code leaves it without a listener.
      if (bundle.getInt ("factor_number") > 0)
      {
        rootView.findViewById (R.id.auth_screen_cancel).setEnabled (true);
        rootView.findViewById (R.id.auth_screen_cancel).setOnClickListener (AuthFragment.this);
      }
      
      // Focus moves from the password field to Connect, and the Connect button is enabled with
      // this fragment as its click listener.
      passwordInput.setNextFocusDownId (R.id.auth_screen_connect);
  
      connectButton = (Button)rootView.findViewById (R.id.auth_screen_connect);
      connectButton.setEnabled (true);
      connectButton.setOnClickListener (AuthFragment.this);
    }

    //return the view
    return rootView;
  }

  @Override
  public final void onDestroy()
  {
    L.debugWithException ("AuthFragment::onDestroy()", null);
    // Clears the last secret built by onClick before the fragment goes away.
    PasswordUtils.wipe (secret);
    super.onDestroy();
  }

  /*
   * Pressing the keyboard action on the password input (or on the user name
   * input while a challenge is shown) triggers the connect button.
   */
  @Override
  public final boolean onEditorAction (TextView v, int actionId, KeyEvent event)
  {
    // Fires for the password field, or for the user field while a challenge is shown. A null event
    // (soft-keyboard action) or a key-down counts, so the key-up of the same press does not click
    // a second time; returning true consumes the action.
    if (((v.getId() == R.id.auth_screen_password_input_edit) || (v.getId() == R.id.auth_screen_user_input_edit && !TextUtils.isEmpty (challenge))) &&
        (event == null || event.getAction() == KeyEvent.ACTION_DOWN))
    {
      connectButton.performClick();
      return true;
    }

    return false;
  }

  /*
   * This handles check box transforms: 
   * It replaces transform method with either no transformation
   * or with PasswordTransformationMethod. In addition, it needs to be done for
   * each of the data entry editor boxes: password and secret (pin).
   */
  @Override
  public final void onCheckedChanged (final CompoundButton button, final boolean checked)
  {
    // The array always has two slots, but inputsCount limits the loop to the password field unless
    // the PIN field exists and is visible, as in the keyfob layout.
    EditText[] inputs = new EditText[2];
    inputs[0] = passwordInput;
    inputs[1] = secretInput;

    // Fixup inputs count according to the current layout: the secret input is used only when visible
    int inputsCount = (secretInput != null && secretInput.getVisibility() == View.VISIBLE) ? 2 : 1;

    for (int i = 0; i < inputsCount; i++)
    {
      // The selection is saved and restored around the transformation swap so the cursor stays
      // where the user left it.
      int start = inputs[i].getSelectionStart();
      int end = inputs[i].getSelectionEnd();
      if (button.isChecked())
      {
        // A null transformation shows the characters in plain text; unchecking restores the
        // masking.
        inputs[i].setTransformationMethod (null);
      }
      else
      {
        inputs[i].setTransformationMethod (PasswordTransformationMethod.getInstance());
      }

      inputs[i].setSelection (start, end);
    }
  }

  /*
   * This handles the case when user presses either Connect or Cancel button
   */
  @Override
  public final void onClick (View v)
  {
    // don't allow double click
    v.setEnabled (false);

    // Disabling the pressed button blocks a double click, so every error return below re-enables
    // it first.
    boolean error = false;
    final int id = v.getId();

    if (id == R.id.auth_screen_connect || id == R.id.auth_screen_continue)
    {
      // The name typed in the field replaces any bundle or certificate user stored earlier.
      username = userInput.getText().toString();

      // The previous secret is cleared before a new array replaces it.
      PasswordUtils.wipe (secret);

      // While a challenge is shown, authMethod is forced to 3 (take the password field) unless
      // this is a new factor. Example: factor_number 2 with is_new_factor true keeps the factor's
      // method; factor_number 0 gives 3.
      if (!Utils.isEmpty (challenge))
      {
        Bundle bundle = getArguments();
        if (bundle == null || bundle.getInt ("factor_number") <= 0 || !bundle.getBoolean ("is_new_factor"))
        {
          authMethod = 3;
        }
      }
      else if (currentFactor != null)
      {
        // Without a challenge, a multi-factor screen recomputes the method from the factor,
        // honoring a "selected_securid" override.
        authMethod = selectAuthId (siteInfo, currentFactor);
      }

      switch (authMethod)
      {
        case 0:
          secret = PasswordUtils.concatChars (passwordInput.getText());
          break;
    
        case 1:
          // With no certificate data the click returns with the button re-enabled, so nothing
          // connects.
          if (certInfo == null)
          {
            L.warning ("AuthFragment::extractSecret(): auth type cert, but cert info is null!", null);
            v.setEnabled (true);
            return;  /* can't function without certificate details, treat as error */
          }
    
          // A certificate needing a password takes it from the password field; otherwise, unless
          // the entry type is "KeyChain", the secret is derived from the device UUID and the
          // site's hex salt by PasswordDerivation.derivePassword.
          if (certInfo.get ("cert_pass_req") != null && "true".equals (certInfo.get ("cert_pass_req")))
          {
            secret = PasswordUtils.concatChars (passwordInput.getText());
          }
          else if (!"KeyChain".equals (certInfo.get ("type")))  /* a key-store entry needs no password */
          {
            UUID uuid = Utils.getDeviceId (getActivity());
            byte [] salt = Utils.hexStringToBytes ((String)certInfo.get ("cert_pass_salt"));
    
            secret = PasswordDerivation.derivePassword (uuid, salt, false);
          }
          break;
    
        case 2:
        case 5:
          {
            // The PIN field is read here, so these methods depend on setupKeyfob having assigned
            // secretInput.
            char [] pin = PasswordUtils.concatChars (secretInput.getText());
            char [] passcode = PasswordUtils.concatChars (passwordInput.getText());
    
            // PIN then passcode are joined into one array. Example: PIN "1234" and passcode
            // "567890" give the 10-character secret "1234567890"; the temporary arrays are
            // zero-filled afterwards.
            secret = new char [pin.length + passcode.length];
            System.arraycopy (pin, 0, secret, 0, pin.length);
            System.arraycopy (passcode, 0, secret, pin.length, passcode.length);

            Arrays.fill (pin, '\0');
            Arrays.fill (passcode, '\0');
          }
          break;
    
        case 3:
        case 4:
          // Methods 3 and 4 take the password field alone, which holds the challenge response or
          // the pinpad PIN plus passcode.
          secret = PasswordUtils.concatChars (passwordInput.getText());
          break;
    
        default:
          /* NOOP - no secret for unknown authentication methods */
          break;
      }
    
      //verify input is good before proceeding
      verifyInput:
      {
        // The listener is the host activity, used here only to load the error strings.
        final Activity context = (Activity)connectListener;
    
        if (!Utils.isEmpty (challenge))
        {
          // An empty response is rejected unless done is "true".
          if (!"true".equals (done) && secret.length == 0)
          {
            passwordInput.setError (context.getText (R.string.emptyPassword));
            requestFocusSafely (passwordInput, "verifyInput");
            error = true;
    
            break verifyInput;
          }
        }
        else
        {
          // Required fields come from the factor type when there is a factor, else from
          // authMethod. Types or indexes not listed, such as method 6, require nothing; the checks
          // run in the order user, password, passcode, and only the first failure is reported.
          boolean checkPassword = false, checkPasscode = false, checkUser = false;

          if (currentFactor != null)
          {
            switch (currentFactor.type)
            {
              case AUTH_METHOD_PASSWORD:
                checkUser = checkPassword = true;
                break;
              case AUTH_METHOD_SMS:
                checkUser = true;
                break;
              case AUTH_METHOD_SECURE_ID:
                checkUser = checkPasscode = true;
                break;
              case AUTH_METHOD_CERTIFICATE:
                if ("true".equals (certInfo.get ("cert_pass_req")))
                {
                  checkPassword = true;
                }
                break;
            }
          }
          else
          {
            switch (authMethod)
            {
    	          case 3:
                checkUser = true;
    	            break;
    
    	          case 1:
                if ("true".equals (certInfo.get ("cert_pass_req")))
                {
                  checkPassword = true;
                }
    	            break;
    
    	          case 0:
                checkUser = checkPassword = true;
                break;
    
    	          case 2:
                checkUser = checkPasscode = true;
                break;

    	          case 5:
    	          case 4:
                checkUser = checkPasscode = true;
                break;
            }
          }

          // Checks the name read from the field at the start of the click.
          if (checkUser && Utils.isEmpty (username))
          {
            userInput.setError (context.getText (R.string.emptyUserName));
            requestFocusSafely (userInput, "verifyInput");
            error = true;
            break verifyInput;
          }

          // Password and passcode checks both test the built secret's length; they differ only in
          // the error text shown.
          if (checkPassword && secret.length == 0)
          {
            passwordInput.setError (context.getText (R.string.emptyPassword));
            requestFocusSafely (passwordInput, "verifyInput");
            error = true;
            break verifyInput;
          }

          if (checkPasscode && secret.length == 0)
          {
            passwordInput.setError (context.getText (R.string.emptyPasscode));
            requestFocusSafely (passwordInput, "verifyInput");
            error = true;
            break verifyInput;
          }
        }
      }
    
      // A failed check leaves the error on the field and re-enables the button so the user can
      // retry.
      if (error)
      {
	v.setEnabled (true);
        return;
      }

      /* hide keyboard on screen */
      try
      {
        // Hiding the keyboard is best effort: any Throwable is ignored and the connect continues.
        final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService (Activity.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
          imm.hideSoftInputFromWindow (this.getView().getWindowToken(), 0);
        }
      }
      catch (Throwable t)
      {
	/* ignore */
      }

      // Only the Connect button checks the VPN state first; Continue goes straight to connectSite.
      if (id == R.id.auth_screen_connect)
      {
        try
        {
          final ApplicationManager application = (ApplicationManager)getActivity().getApplication();

          // If a session is still up, checkStatus runs on the main looper. When still not
          // disconnected it shows a progress dialog, calls cancelCccReply and schedules
          // pollStatus; otherwise it calls postUpdate. This click then returns without calling
          // connectSite itself.
          if (application.getSyncController().getStatus() != VPNStatus.DISCONNECTED)
          {
            final Context context = v.getContext();

            final Runnable pollStatus = new Runnable()
            {
              @Override
              public void run()
              {
                // The runnable is kept in a local because inside the anonymous listener `this`
                // refers to the listener, and the listener must repost this runnable.
                final Runnable self = this;

                try
                {
                  application.getSyncController().requestDetails (new SyncController.OnDetailsListener()
                  {
                    @Override
                    public void onDetails (VPNStatus status, Bundle data)
                    {
                      try
                      {
                        L.debugWithException
                        (
                          "AuthFragment::onDetailsUpdate() wait VPNStatus "
                          + context.getString (status.textResId)
                          + " data <" + (data == null ? "null" : Utils.bundleToString (data)) + ">",
                          null
                        );

                        // Polls every 500 ms for as long as the status is not DISCONNECTED.
                        if (status != VPNStatus.DISCONNECTED)
                        {
                          /* not disconnected yet - poll again */
                          mainHandler.postDelayed (self, 500);
                          return;
                        }
                      }
                      catch (Throwable t)
                      {
                        L.error ("AuthFragment::onDetailsUpdate() wait1 " + t, null);
                      }

                      // Reached once the status is DISCONNECTED or the logging above threw; an
                      // AuthFragmentRunnable with code 2 runs 5 seconds later.
                      mainHandler.postDelayed (new AuthFragmentRunnable (AuthFragment.this, 2), 5000);
                    }
                  });
                }
                catch (Throwable t)
                {
                  L.error ("AuthFragment::onDetailsUpdate() wait2 " + t, null);
                  // When requestDetails itself throws, an AuthFragmentRunnable with code 1 is
                  // scheduled after 5 seconds instead.
                  mainHandler.postDelayed (new AuthFragmentRunnable (AuthFragment.this, 1), 5000);
                }
              }
            };

            final Runnable checkStatus = new Runnable()
            {
              @Override
              public void run()
              {
                try
                {
                  application.getSyncController().requestDetails (new SyncController.OnDetailsListener()
                  {
                    @Override
                    public void onDetails (VPNStatus status, Bundle data)
                    {
                      try
                      {
                        L.debugWithException
                        (
                          "AuthFragment::onDetailsUpdate() test VPNStatus "
                          + context.getString (status.textResId)
                          + " data <" + (data == null ? "null" : Utils.bundleToString (data)) + ">",
                          null
                        );
  
                        if (status != VPNStatus.DISCONNECTED)
                        {
                          // The dialog is kept in the progressDialog field while the old session
                          // is cancelled.
                          progressDialog = Utils.showProgressDialog (context, context.getText (R.string.preparing));
                          application.getSyncController().cancelCccReply (null, false);

                          mainHandler.postDelayed (pollStatus, 500);
                          return;
                        }
                      }
                      catch (Throwable t)
                      {
                        L.error ("AuthFragment::onDetailsUpdate() test1 " + t, null);
                      }

                      // Already disconnected, or the logging above threw: the update is posted
                      // right away without polling.
                      postUpdate (AuthFragment.this);
                    }
                  });
                }
                catch (Throwable t)
                {
                  // When requestDetails throws here, the error is only logged and nothing further
                  // is posted.
                  L.error ("AuthFragment::onDetailsUpdate() test2 " + t, null);
                }
              }
            };

            // Posting defers the first status query until after this click handler has returned.
            mainHandler.post (checkStatus);

            return;
          }
        }
        catch (Throwable t)
        {
          // Any exception while reading the status is logged and the click falls through to
          // calling connectSite directly.
          L.warning ("AuthFragment::onClick() VPNStatus " + t, null);
        }
      }

      ((MainHandler)connectListener).connectSite (siteId, username, secret);
    }
    
    // Cancel asks for confirmation first: "yes" uses MainHandlerClickListener with code 0 on the
    // host activity, and "no" uses DialogDismissClickListener with code 2.
    if (id == R.id.auth_screen_cancel)
    {
      /* ask the user to confirm the disconnect */
      MainHandler mainHandlerActivity = (MainHandler)connectListener;
      new AlertDialog.Builder (mainHandlerActivity).setMessage (R.string.confirm_disconnect)
        .setPositiveButton (R.string.yes_button, new MainHandlerClickListener (mainHandlerActivity, 0))
        .setNegativeButton (R.string.no_button, new DialogDismissClickListener (2)).create().show();
    }
  }
}
