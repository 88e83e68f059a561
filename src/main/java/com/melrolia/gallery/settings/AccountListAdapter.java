/*
 * Base list adapter that inflates one row layout per account and lets a subclass fill it. getView
 * reuses a recycled row when the list offers one and always calls bindView, so a subclass must set
 * every part of the row it shows.
 */
package com.melrolia.gallery.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/** One row of the given layout per signed-in account; a subclass fills the row. */
abstract class AccountListAdapter extends BaseAdapter {
    protected final Context mContext;
    private final List<AccountBean> mAccounts;
    private final int mLayoutId;

    AccountListAdapter(Context context, List<AccountBean> accounts, int layoutId) {
        mContext = context;
        // The list is kept, not copied, so changes the caller makes to it are what the adapter
        // shows.
        mAccounts = accounts;
        mLayoutId = layoutId;
    }

    @Override
    public int getCount() {
        return mAccounts.size();
    }

    @Override
    public Object getItem(int position) {
        return mAccounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the current order rather than the account.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Passing parent with false takes the parent's layout params without attaching the
            // row, which the list does itself.
            view = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
        }
        bindView(view, mAccounts.get(position));
        return view;
    }

    /** Shows the account in its row. */
    protected abstract void bindView(View view, AccountBean bean);
}
