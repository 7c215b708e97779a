/*
 * Feeds a RecyclerView with one header row followed by one row per certificate map, showing the
 * "certuser" and "issuer" entries and marking the row at selectedIndex with a check icon. Adapter
 * positions are offset by one for the header: position 0 is the header and position n shows
 * certificates.get(n - 1). Taps and long presses that arrive through RecyclerItemClickListener are
 * shifted back by the same offset before going to itemClickListener. The header's three buttons
 * report to buttonListener.
 */
package com.velrino.VPN.utils;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.velrino.VPN.BaseActivity;
import com.velrino.VPN.CertificateListActivity;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.R;

import java.util.List;
import java.util.Map;

public class CertificateListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerItemClickListener.OnItemClickListener {

    private static final int HEADER_ITEM = 1;
    private static final int Certificate_ITEM = 2;

    /**
     * All three roles are filled by CertificateListActivity instances; buttonListener is set on
     * the header buttons and itemClickListener receives certificate-relative positions.
     */
    @NonNull
    public final CertificateListActivity activity,
            buttonListener,
            itemClickListener;


    /**
     * May be null; getItemCount then still reports the header row.
     */
    @Nullable
    public List certificates;
    /**
     * Index into certificates, not an adapter position; a value outside the list shows no check
     * mark.
     */
    public int selectedIndex;

    public CertificateListAdapter(CertificateListActivity activity,
                                  CertificateListActivity listener,
                                  CertificateListActivity itemClickListener,
                                  List certificates,
                                  int selectedCertificateIndex) {
        this.activity = activity;
        this.buttonListener = listener;
        this.itemClickListener = itemClickListener;
        this.certificates = certificates;
        this.selectedIndex = selectedCertificateIndex;
    }

    public class CertificateViewHolder extends RecyclerView.ViewHolder {
        public TextView subjectText;
        public TextView issuerText;
        public ImageView iconView;

        public CertificateViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView chooseExistingText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

    }

    @Override
    public void onItemClick(View view, int position) {
        if (position <= 0) {
            return; // this is the header, not a Certificate, so it can not be clicked
        }

        // Example: a tap on adapter position 3 is reported as certificate index 2.
        itemClickListener.onItemClick(view, position - 1);
    }

    @Override
    public void onItemLongPress(View view, int position) {
        if (position <= 0) {
            return; // this is the header, not a Certificate, so it can not be clicked
        }
        itemClickListener.onItemLongPress(view, position - 1);
    }

    @Override
    public int getItemCount() {
        // Example: three certificates give four rows; a null list gives just the header.
        return certificates != null ? certificates.size() + 1 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position <= 0 ? HEADER_ITEM : Certificate_ITEM;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        L.debugWithException("CertificateListAdapter position : " + position + ". offsetPosition: " + (position - 1) + ". selected: " + selectedIndex, null);
        // Rows from 1 on come from onCreateViewHolder's default branch, so the cast to
        // CertificateViewHolder holds.
        if (position >= 1) {
            CertificateViewHolder holder = (CertificateViewHolder) viewHolder;
            TextView subjectText = holder.subjectText;
            ImageView iconView = holder.iconView;
            subjectText.setText((CharSequence) ((Map) certificates.get(position - 1)).get("certuser"));
            holder.issuerText.setText((CharSequence) ((Map) certificates.get(position - 1)).get("issuer"));

            // Both branches set the icon, so a recycled holder never keeps a check mark from an
            // earlier row.
            if ((position - 1) == selectedIndex) {
                Drawable image = activity.getResources().getDrawable(R.drawable.check);
                iconView.setImageDrawable(image);
            } else {
                iconView.setImageResource(android.R.color.transparent);
            }
        }

        // The "choose existing" prompt shows only when there is at least one certificate to pick.
        if (position <= 0) {
            if (certificates != null && certificates.size() > 0) {
                ((HeaderViewHolder) viewHolder).chooseExistingText.setVisibility(View.VISIBLE);
            } else {
                ((HeaderViewHolder) viewHolder).chooseExistingText.setVisibility(View.GONE);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Requires the RecyclerView's context to be a BaseActivity; inflating with attachToRoot
        // false lets RecyclerView attach the row itself.
        final LayoutInflater layoutInflater = ((BaseActivity) parent.getContext()).getLayoutInflater();
        View view;
        switch (viewType) {
            case HEADER_ITEM:
                view = layoutInflater.inflate(R.layout.certificate_list_header_item, parent, false);
                HeaderViewHolder viewHolder = new HeaderViewHolder(view);
                viewHolder.chooseExistingText = null;
                Button btn = (Button) view.findViewById(R.id.cert_list_enroll);
                btn.setVisibility(View.VISIBLE);
                // All three header buttons share one listener; each button has its own id.
                btn.setOnClickListener(buttonListener);
                btn = (Button) view.findViewById(R.id.cert_list_get_from_keystore);
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(buttonListener);
                btn = (Button) view.findViewById(R.id.cert_list_import_from_storage_btn);
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(buttonListener);
                viewHolder.chooseExistingText = (TextView) view.findViewById(R.id.cert_list_choose_existing_certificate_tv);
                return viewHolder;
            default:
                view = layoutInflater.inflate(R.layout.certificate_list_certificate_details_item, parent, false);
                CertificateViewHolder viewHolderCert = new CertificateViewHolder(view);
                // The row view has no click listener of its own; taps reach the adapter's
                // onItemClick and onItemLongPress when it is the target of a
                // RecyclerItemClickListener.
                view.setOnClickListener(null);
                viewHolderCert.subjectText = (TextView) view.findViewById(R.id.cert_list_item_subject);
                viewHolderCert.issuerText = (TextView) view.findViewById(R.id.cert_list_item_issuer);
                viewHolderCert.iconView = (ImageView) view.findViewById(R.id.cert_list_item_icon);
                return viewHolderCert;

        }
    }
}
