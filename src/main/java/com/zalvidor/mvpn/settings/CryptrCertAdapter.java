/*
 * Feeds the certificate chooser list from an array that updateCertificateList replaces wholesale,
 * asking the list to redraw each time. getView reuses recycled rows, fills them from the Cert at
 * that position, and mirrors the ListView's checked state into the row's radio button.
 */
package com.zalvidor.mvpn.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalvidor.mvpn.R;
import com.zalvidor.mvpn.api.Cert;

/**
 * This adapter provides the rows of the Cryptr token certificate chooser: the certificates the
 * service reports, each with its id and subject.
 */
public class CryptrCertAdapter extends BaseAdapter {

    private static final String TAG = "MVPN_CERT_ADAPTER";

    /**
     * Certificates currently offered; never null.
     */
    private Cert[] mCerts = new Cert[0];

    /**
     * Layout inflater used to get our certificate item layout XML.
     */
    private LayoutInflater lInflater;

    /**
     * Constructs new CryptrCertAdapter instance
     *
     * @param context Context in which the certificate items will be inflated
     */
    CryptrCertAdapter(Context context) {
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mCerts.length;
    }

    public Object getItem(int position) {
        // Positions run from 0 to getCount() - 1; any other position throws
        // ArrayIndexOutOfBoundsException.
        return mCerts[position];
    }

    /**
     * The id is the certificate's id, which the service's certificate path carries as "/0:id".
     */
    public long getItemId(int position) {
        return mCerts[position].getId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // attachToRoot is false because the ListView adds the row itself.
            convertView = lInflater.inflate(R.layout.cert_item, parent, false);
        }
        Cert cert = mCerts[position];
        ((TextView) convertView.findViewById(R.id.cert_item_alias)).setText(String.valueOf(cert.getId()));
        ((TextView) convertView.findViewById(R.id.cert_item_subject)).setText(cert.getSubjectDN());

        // The chooser's list has a header row, so its checked position is one past ours.
        RadioButton rb = (RadioButton) convertView.findViewById(R.id.cert_item_selected);
        if (parent instanceof ListView) {
            ListView list = (ListView) parent;
            // With one header, row 0 of this adapter is list position 1, so list position 1 drives
            // its radio button.
            rb.setChecked(list.isItemChecked(position + list.getHeaderViewsCount()));
        }
        return convertView;
    }

    /**
     * Replaces the offered certificates; a null array empties the list.
     */
    public void updateCertificateList(Cert[] certs) {
        // The given array is kept by reference, not copied.
        mCerts = (certs == null) ? new Cert[0] : certs;
        notifyDataSetChanged();
    }

    public void clearAdapter() {
        updateCertificateList(null);
    }
}
