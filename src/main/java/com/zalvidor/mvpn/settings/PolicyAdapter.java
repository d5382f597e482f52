package com.zalvidor.mvpn.settings;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalvidor.mvpn.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * This adapter provides the view for the items found in the policy list view for mVPN.
 */
public class PolicyAdapter extends BaseAdapter {

    private static final String TAG = "MVPN_POLICY_ADAPTER";

    /**
     * Holds information about Policies on device.
     */
    private ArrayList<PolicyInfo> mPolicies = new ArrayList<PolicyInfo>();

    /**
     * Layout inflater used to get our policy item layout XML.
     */
    private LayoutInflater lInflater;

    /**
     * Our currently selected item
     */
    private int mSelected = -1;

    /**
     * Posted to a TextView to switch it to multi-line mode later on the UI thread.
     * Does nothing when the TextView no longer exists.
     */
    private static class SetMultilineLineRunnable implements Runnable {
        /**
         * Weak reference to the TextView so the posted Runnable doesn't leak it.
         */
        private WeakReference<TextView> mTextViewRef;

        /**
         * Constructs a new Runnable with a reference to the TextView given.
         *
         * @param tv - The TextView we are going to call setSingleLine(false) on.
         */
        public SetMultilineLineRunnable(TextView tv) {
            mTextViewRef = new WeakReference<TextView>(tv);
        }

        /**
         * Implementation of the Runnable interface
         */
        public void run() {
            TextView tv = mTextViewRef.get();
            if (tv == null) {
                Log.w(TAG, "TextView object does not exists.");
                return;
            }
            // Runs through TextView.post, so it happens on the UI thread after the current layout
            // pass.
            tv.setSingleLine(false);
        }
    }

    /**
     * Constructs new PolicyAdapter instance
     *
     * @param context Context in which this policy list item will be inflated
     */
    PolicyAdapter(Context context) {
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * {@inheritDoc}
     */
    public int getCount() {
        return mPolicies.size();
    }

    /**
     * {@inheritDoc}
     */
    public Object getItem(int position) {
        return mPolicies.get(position);
    }

    /**
     * {@inheritDoc}
     */
    public long getItemId(int position) {
        // The id is the index given in updatePolicies, so it equals the position.
        return mPolicies.get(position).getId();
    }

    /**
     * {@inheritDoc}
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every field below must be set on each call, including unchecking
        // the radio.
        if (convertView == null) {
            convertView = lInflater.inflate(R.layout.policy_list_item, parent, false);
        }

        // set policy name in the TextView
        TextView tvPolicy = (TextView) convertView.findViewById(R.id.policy_item);
        if(tvPolicy != null) {
            tvPolicy.setText(((PolicyInfo) getItem(position)).getName());
            // switch to multi-line later on the UI thread instead of calling setSingleLine(false) here
            tvPolicy.post(new SetMultilineLineRunnable(tvPolicy));
        }

        // set radio if this is our selected policy
        RadioButton rb = (RadioButton) convertView.findViewById(R.id.policy_item_selected);
        if(rb != null)
        {
            // Exactly one row shows checked, and none when mSelected is -1 or past the end.
            if (position == mSelected) {
                rb.setChecked(true);
            } else {
                rb.setChecked(false);
            }
        }

        return convertView;
    }

    /**
     * The policy selection will tell the adapter to update the ui to display
     * the radio button as selected.
     * @param position - The position of the selected policy in the list
     */
    public void setSelected(int position) {
        mSelected = position;
        // Redraws rows so the old selection's radio is cleared.
        this.notifyDataSetChanged();
    }

    /**
     * Returns the first policy whose name equals item, or -1 like mSelected's "none". A null item
     * never matches.
     */
    public int getItemPosition(String item){
        for(PolicyInfo forPolicy : mPolicies) {
            if (forPolicy.getName().equals(item)) {
                // indexOf uses PolicyInfo.equals, which compares id and name. Ids are unique per
                // update, so this is the element found above.
                return mPolicies.indexOf(forPolicy);
            }
        }
        return -1;
    }

    /**
     * Get item's name at specified position.
     *
     * @param position - Position from which policy name will be returned.
     */
    public String getItemName(int position) {
        return mPolicies.get(position).getName();
    }

    /**
     * Updates list of active policies.
     *
     * @param policies - List of active policies.
     */
    public void updatePolicies(String[] policies) {
        // The old list is dropped first, so a null array leaves the adapter empty.
        mPolicies.clear();
        if(policies != null) {
            // add policies to list
            for(int i = 0 ; i < policies.length ; ++i) {
                // Ids follow array order. For example, {"a", "b"} gives (0, "a") and (1, "b").
                this.mPolicies.add(new PolicyInfo(i,policies[i]));
            }
        }
        // notify adapter of updated list
        this.notifyDataSetChanged();
    }

    /**
     * Clear all policies from list.
     */
    public void clearAdapter() {
        mPolicies.clear();
        this.notifyDataSetChanged();
    }

}
