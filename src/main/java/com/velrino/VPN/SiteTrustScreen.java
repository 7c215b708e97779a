/*
 * Shows a certificate trust alert as a fragment, filled from the host activity's intent extras.
 * The reasons string becomes a bulleted message, and the presence of GW_CERT_EXPIRED and the
 * site-creation flag pick the title, description, icon, visible fields and available buttons.
 * Clicks end the activity with RESULT_OK (OK button or connect-anyway text) or RESULT_CANCELED
 * (cancel button), or toggle the reason list. The open state of the list is saved in the instance
 * state bundle and restored by toggling it again after recreation. Every helper looks views up in
 * mView, so it needs onCreateView to have inflated the layout first.
 */
package com.velrino.VPN;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrino.VPN.Logging.L;

public class SiteTrustScreen extends Fragment implements View.OnClickListener {

    // Site certificate trust alert screen.

    private static final String DETAILS_VIEW_STATE = "details_view_state";

    private static final String TAG = "SiteTrustScreen";

    private View mView;
    /**
     * Reasons in set text form such as "[A, B]", or null for none; certAlertChange treats this as
     * the new state and mCurrReasons as the earlier one.
     */
    private String mReasons;
    private String mCurrReasons;
    private String mHost;
    private String mCN;
    private String mFingerprint;
    private String mCurrCN;
    private boolean isSiteCreation = false;
    /**
     * Mirrors whether the reason list is visible; detailsButtonTapped keeps it in step and
     * onSaveInstanceState persists it.
     */
    boolean isDetailsViewOpen = false;

    /**
     * Pairs the earlier and new certificate state, valid meaning no reasons, as certAlertChange
     * derives it.
     */
    public enum CERT_TRUST_ALERT_CHANGE {
        CERT_CHANGED_FROM_VALID_TO_VALID,
        CERT_CHANGED_FROM_VALID_TO_INVALID,
        CERT_CHANGED_FROM_INVALID_TO_VALID,
        CERT_CHANGED_FROM_INVALID_TO_INVALID
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        L.error(TAG + "onCreateView()", null);
        mView = inflater.inflate(R.layout.site_trust_screen, container, false);
        Button OKButton = mView.findViewById(R.id.site_trust_screen_OK_btn);
        Button cancelButton = mView.findViewById(R.id.site_trust_screen_cancel_btn);
        OKButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Get data  from intent extras
        Intent intent = getActivity().getIntent();
        // The starting intent must carry these extras; the reads below need a non-null bundle.
        Bundle siteTrustExtras = intent.getExtras();
        // A missing key reads as false, which selects the existing-site path below.
        isSiteCreation = siteTrustExtras.getBoolean("site_creation");
        mCN = siteTrustExtras.getString("cn");
        mCurrCN = siteTrustExtras.getString("curr_cn");
        mFingerprint = siteTrustExtras.getString("fingerprint");
        mReasons = siteTrustExtras.getString("reasons");
        mCurrReasons = siteTrustExtras.getString("curr_reasons");

        // host is shown only for an expired certificate while creating a site
        mHost = siteTrustExtras.getString("host");

        // Null or empty values leave the layout's default text in place.
        if (mCN != null && !mCN.isEmpty()) {
            TextView certCNTV = (TextView) mView
                    .findViewById(R.id.site_trust_screen_cn_value);
            certCNTV.setText(mCN);
        }
        if (mFingerprint != null && !mFingerprint.isEmpty()) {
            TextView certFPTV = (TextView) mView
                    .findViewById(R.id.site_trust_screen_fingerprint_value);
            certFPTV.setText(mFingerprint);
        }

        // process trust validation errors and display them as bulleted list items
        TextView messageTV = mView
                .findViewById(R.id.site_trust_screen_message);
        // Kept in a local so the hotspot line can be appended to it further down.
        String mMessageStr = reasonsToText(mReasons);
        messageTV.setText(mMessageStr);

        // The list starts hidden; only the details toggle shows it.
        messageTV.setVisibility(View.GONE);

        // Set correct view state if Activity was destroyed previously with details section opened
        if ((savedInstanceState != null) && (savedInstanceState.getBoolean(DETAILS_VIEW_STATE))) {
            // This must run after the list is hidden above: the toggle then sees it hidden, shows
            // it again and sets isDetailsViewOpen back to true.
            detailsButtonTapped();
        }

        // "Details" button shows or hides the list of reasons
        TextView detailsTV = mView
                .findViewById(R.id.site_trust_screen_details);
        detailsTV.setOnClickListener(this);

        // Set the title icon according to the reasons
        setIconImage();

        // a certificate we cannot override (GW_CERT_EXPIRED); no reasons means a valid one
        if (mReasons != null && mReasons.contains("GW_CERT_EXPIRED"))
        {

            ((TextView) mView.findViewById(R.id.site_trust_screen_title))
                    .setText(R.string.site_trust_expired_title);
            ((TextView) mView.findViewById(R.id.site_trust_description))
                    .setText(R.string.site_trust_expired_description);
            // While creating a site with an expired certificate, the CN row is relabelled and
            // shows the host, and the fingerprint rows are hidden.
            if (isSiteCreation) {
                ((TextView) mView.findViewById(R.id.site_trust_screen_cn_title))
                        .setText(R.string.site_trust_cn_expired_title);
                if (mHost != null && !mHost.isEmpty()) {
                    TextView certCNTV = (TextView) mView
                            .findViewById(R.id.site_trust_screen_cn_value);
                    certCNTV.setText(mHost);
                }
                ((TextView) mView.findViewById(R.id.site_trust_screen_fingerprint_title))
                        .setVisibility(View.GONE);
                ((TextView) mView.findViewById(R.id.site_trust_screen_fingerprint_value))
                        .setVisibility(View.GONE);
            }

            // The expired case leaves only the cancel button, so the screen can only end with
            // RESULT_CANCELED.
            hideTrustButtonAndEnlargeCancelButton();
            ((TextView) mView.findViewById(R.id.site_trust_screen_details)).setVisibility(View.GONE);

            ((TextView) mView.findViewById(R.id.site_trust_connect_anyway_tv)).setVisibility(View.GONE);

        } else {
            // scenarios the user may override

            if (isSiteCreation) {
                ((TextView) mView.findViewById(R.id.site_trust_screen_title))
                        .setText(R.string.site_trust_creation_title);
                ((TextView) mView.findViewById(R.id.site_trust_description))
                        .setText(R.string.site_trust_creation_description);
                ((TextView) mView.findViewById(R.id.site_trust_connect_anyway_tv))
                        .setVisibility(View.GONE);
            } else {
                ((TextView) mView.findViewById(R.id.site_trust_screen_title))
                        .setText(R.string.site_trust_warning_title);
                ((TextView) mView.findViewById(R.id.site_trust_description))
                        .setText(R.string.site_trust_warning_description);

                // Example: mCurrReasons null and mReasons "[CA_NOT_IN_OS_CERTS_DB]" gives
                // VALID_TO_INVALID, so the hotspot line is added.
                CERT_TRUST_ALERT_CHANGE alertChange = certAlertChange();
                if (alertChange == CERT_TRUST_ALERT_CHANGE.CERT_CHANGED_FROM_VALID_TO_INVALID) {
                    // Every reason line ends with a newline, so the hotspot text becomes one more
                    // "- " bullet after them.
                    StringBuilder mCurrFormat = new StringBuilder(mMessageStr).append("- ")
                            .append(getString(R.string.site_trust_hotspot));
                    messageTV.setText(mCurrFormat.toString());
                }

                ((TextView) mView.findViewById(R.id.site_trust_screen_cn_title))
                        .setVisibility(View.GONE);
                ((TextView) mView.findViewById(R.id.site_trust_screen_cn_value))
                        .setVisibility(View.GONE);
                ((TextView) mView.findViewById(R.id.site_trust_screen_fingerprint_title))
                        .setVisibility(View.GONE);
                ((TextView) mView.findViewById(R.id.site_trust_screen_fingerprint_value))
                        .setVisibility(View.GONE);

                // Here the OK button is hidden, so the connect-anyway text, which this call wires
                // to onClick, is the way to proceed.
                hideTrustButtonAndEnlargeCancelButton();
            }

        }

        return mView;
    }

    /**
     * Only null counts as no reasons; an empty string is treated as reasons present.
     */
    private CERT_TRUST_ALERT_CHANGE certAlertChange() {

        // no reasons before or now
        if (mCurrReasons == null && mReasons == null)
            return CERT_TRUST_ALERT_CHANGE.CERT_CHANGED_FROM_VALID_TO_VALID;

        // no current reasons, new reasons present
        if (mCurrReasons == null)
            return CERT_TRUST_ALERT_CHANGE.CERT_CHANGED_FROM_VALID_TO_INVALID;

        // current reasons present, no new reasons
        if (mReasons == null)
            return CERT_TRUST_ALERT_CHANGE.CERT_CHANGED_FROM_INVALID_TO_VALID;

        else
            return CERT_TRUST_ALERT_CHANGE.CERT_CHANGED_FROM_INVALID_TO_INVALID;
    }

    private void detailsButtonTapped()
    {

        TextView messageTV = mView
                .findViewById(R.id.site_trust_screen_message);
        TextView detailsTV = mView
                .findViewById(R.id.site_trust_screen_details);
        final ScrollView scrollview = mView
                .findViewById(R.id.trust_main_scroll_view);

        // The list's visibility, not isDetailsViewOpen, decides which way to toggle.
        if (messageTV.getVisibility() == View.VISIBLE) {
            isDetailsViewOpen = false;
            // Closing scrolls back to the top so the header is in view again.
            scrollview.fullScroll(ScrollView.FOCUS_UP);
            messageTV.setVisibility(View.GONE);
            detailsTV.setText(getString(R.string.site_trust_details_button));
        }
        else
        {
            messageTV.setVisibility(View.VISIBLE);
            isDetailsViewOpen = true;
            // Posting defers the scroll until after the current pass, so it runs once the list has
            // been made visible and can reach its end.
            new Handler().post(new Runnable() {
                public void run() {
                    scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
            detailsTV.setText(getString(R.string.site_trust_details_button_close));
        }
    }

    /**
     * Hides the trust button and enlarges the cancel button to fill the empty space
     */
    private void hideTrustButtonAndEnlargeCancelButton() {

        // Hidden first, though its width is still read below.
        Button OKButton = mView.findViewById(R.id.site_trust_screen_OK_btn);
        OKButton.setVisibility(View.GONE);
        Button cancelButton = mView.findViewById(R.id.site_trust_screen_cancel_btn);
        Button OkButton = mView.findViewById(R.id.site_trust_screen_OK_btn);
        cancelButton.setText(R.string.site_trust_close_button);
        int cancelBtnWidthInPixel = cancelButton.getWidth();
        // The new cancel width is the sum of both buttons' current pixel widths, e.g. 300 + 300
        // gives 600.
        int enlargedWidth = cancelBtnWidthInPixel + OkButton.getWidth();
        ((Button) mView.findViewById(R.id.site_trust_screen_cancel_btn)).setWidth(enlargedWidth);

        // Connect-anyway clicks go through onClick, which finishes with RESULT_OK.
        mView.findViewById(R.id.site_trust_connect_anyway_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Views are told apart by id; any other id is ignored.
        int id = v.getId();
        if (id == R.id.site_trust_screen_details) {
            detailsButtonTapped();
        } else if (id == R.id.site_trust_connect_anyway_tv || id == R.id.site_trust_screen_OK_btn) {
            // user continues with the connection in light of the cert problem
            getActivity().setResult(Activity.RESULT_OK);
            // Finishing returns the result just set to the activity's caller.
            getActivity().finish();
        } else if (id == R.id.site_trust_screen_cancel_btn) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }
    }

    /**
     * Turns the reasons text into one "- " line per reason, using the strings for each known
     * reason.
     */
    private String reasonsToText(String reasons)
    {
        StringBuilder s = new StringBuilder();
        try
        {
            // Values of two characters or fewer, such as "[]", or null yield an empty message.
            if (reasons != null && reasons.length() > 2)
            {
                // Remove the square brackets from the reasons (as they come)
                reasons = reasons.substring(1);
                // Strips the outer brackets: "[GW_CN_CHANGED, GW_CERT_EXPIRED]" becomes
                // "GW_CN_CHANGED, GW_CERT_EXPIRED", which is then split on commas and each part
                // trimmed.
                reasons = reasons.substring(0, reasons.length() - 1);

                // Split every parameter from the reasons array
                // The reasons come as a set's text, such as "[A, B]".
                String[] split = reasons.replaceAll("[\\[\\]]", "").split(",");

                // Append texts for all parameters
                for (String reason : split)
                {
                    // valueOf throws for a name not in the enum; the catch below then returns the
                    // lines built so far.
                    Constants.TRUST_FAILED_REASONS failedReason = Constants.TRUST_FAILED_REASONS.valueOf(reason.trim());
                    s.append("- ");
                    switch (failedReason)
                    {
                        case GW_CN_CHANGED:
                            // Adds the CN from both extras; a null one is appended as the text
                            // "null".
                            s.append(getString(R.string.site_trust_err_cn_changed_start)).append(mCN).append(getString(R.string.site_trust_err_cn_changed_mid)).append(mCurrCN);
                            break;
                        case CA_NOT_IN_OS_CERTS_DB:
                            s.append(getString(R.string.site_trust_err_ca_not_trusted));
                            break;
                        case GW_CERT_HASHED_WITH_MD5:
                            // This reason only logs, so its line holds just the "- " marker and
                            // the newline.
                            L.error("Site trust: reason hashed with md5", null);
                            break;
                        case GW_FINGERPRINT_CHANGED:
                            s.append(getString(R.string.site_trust_err_fingerprint_differs));
                            break;
                        case GW_CN_DIFFERENT_FROM_HOST:
                            s.append(getString(R.string.site_trust_err_cn_different_from_host));
                            break;
                        case GW_CERT_EXPIRED:
                            s.append(getString(R.string.site_trust_err_cert_expired));
                            break;
                        default:
                            break;
                    }
                    // Every reason ends with a newline.
                    s.append("\n");
                }
            }
        }
        catch (Exception e)
        {
            L.error(TAG + " ::reasonsToText error: ", e);
            // On failure, the partly built text is returned rather than nothing.
            return s.toString();
        }

        return s.toString();
    }

    /**
     * Sets the title icon: the info icon while creating a site, unless the
     * certificate has expired; the error icon otherwise.
     */
    private void setIconImage()
    {
        // Uses the same expired test as onCreateView, so the icon matches the chosen title.
        boolean expired = mReasons != null && mReasons.contains("GW_CERT_EXPIRED");
        if (isSiteCreation && !expired)
        {
            // Setting "trust info" icon
            ((ImageView)mView.findViewById(R.id.site_trust_screen_title_icon)).setImageResource(R.drawable.trust_info_icon);
            return;
        }

        // Setting "trust error" icon
        ((ImageView)mView.findViewById(R.id.site_trust_screen_title_icon)).setImageResource(R.drawable.trust_error_icon);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The base class saves its own state first; the flag is then added under
        // DETAILS_VIEW_STATE.
        super.onSaveInstanceState(outState);

        // Put the state of details view - if it's open or close
        outState.putBoolean(DETAILS_VIEW_STATE, isDetailsViewOpen);
    }
}
