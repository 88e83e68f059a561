package com.melrolia.gallery.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.gallery.R;

import java.util.List;

/**
 * One row per signed-in account with its auto backup switch; a tap on the row turns the switch
 * and keeps it in the settings.
 */
public class AccountSetAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<AccountBean> mAccounts;

    public AccountSetAdapter(Context context, List<AccountBean> accounts) {
        mContext = context;
        mAccounts = accounts;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.settings_account_set_item, parent, false);
        }
        final AccountBean bean = mAccounts.get(position);
        ImageView icon = (ImageView) view.findViewById(R.id.icon1);
        TextView account = (TextView) view.findViewById(R.id.account1);
        final ImageView checkbox = (ImageView) view.findViewById(R.id.checkbox1);

        if (bean.getIconId() != 0) {
            icon.setImageResource(bean.getIconId());
        }
        account.setText(bean.getAccountName());
        checkbox.setImageResource(bean.getIsAutoBackup() ? R.drawable.checkbox_gallery_image_select
                : R.drawable.checkbox_gallery_image_normal);
        view.findViewById(R.id.line1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bean.setIsAutoBackup(!bean.getIsAutoBackup());
                GallerySettingsPreference.getInstance(mContext).setAutoSync(bean.getAccountName(),
                        bean.getIsAutoBackup());
                checkbox.setImageResource(bean.getIsAutoBackup() ? R.drawable.checkbox_gallery_image_select
                        : R.drawable.checkbox_gallery_image_normal);
            }
        });
        return view;
    }
}
