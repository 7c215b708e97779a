package com.velrino.VPN;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrino.VPN.AppController.ApplicationManager;

import java.util.Date;

import unnamed.ClickListener;

/**
 * The connected page: the state, when the session started and when it expires, and the
 * disconnect button, which asks for confirmation first.
 */
public class ConnectedPageFragment extends Fragment {

    /**
     * Implemented by the activity that shows the page, which handles the disconnect.
     */
    public interface OnConnectedPageListener {
    }

    public OnConnectedPageListener listener;
    public TextView statusText;
    /** Session start, in epoch seconds. */
    public long connectTime;
    /** Session expiry, in epoch seconds; 0 when the gateway gave none. */
    public long connectInfo;
    public TextView connectTimeText;
    public TextView connectInfoText;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnConnectedPageListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.connected_page, container, false);
        statusText = view.findViewById(R.id.connected_page_status);
        connectTimeText = view.findViewById(R.id.connected_page_time);
        connectInfoText = view.findViewById(R.id.connected_page_info);
        view.findViewById(R.id.connected_page_disconnect).setOnClickListener(new ClickListener(this, 1));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        SyncController controller = ((ApplicationManager) requireActivity().getApplication()).getSyncController();
        VPNStatus status = controller.getStatus();
        statusText.setText(getString(status.textResId).toUpperCase());
        if (status == VPNStatus.CONNECTED) {
            connectTime = controller.sessionStart;
            connectInfo = controller.expiration;
        }
        updateState();
    }

    /**
     * Shows the session times that MainHandler or onResume set.
     */
    public void updateState() {
        if (connectTimeText == null) return;
        connectTimeText.setText(connectTime == 0 ? "" : getString(R.string.connected_since, format(connectTime)));
        connectInfoText.setText(connectInfo == 0 ? "" : getString(R.string.session_expires) + " " + format(connectInfo));
    }

    private String format(long epochSeconds) {
        return DateFormat.getTimeFormat(requireContext()).format(new Date(epochSeconds * 1000L));
    }
}
