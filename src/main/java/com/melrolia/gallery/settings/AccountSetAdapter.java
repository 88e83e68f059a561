/*
 * Fills each account row with icon, name and an auto backup checkbox image. A tap on the row
 * inverts the account's flag, stores it in the settings preference under the account name and
 * redraws only that checkbox, so the list is not rebound.
 */
package com.melrolia.gallery.settings;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.gallery.R;

import java.util.List;

/**
 * One row per signed-in account with its auto backup switch; a tap on the row turns the switch
 * and keeps it in the settings.
 */
public class AccountSetAdapter extends AccountListAdapter {
    public AccountSetAdapter(Context context, List<AccountBean> accounts) {
        super(context, accounts, R.layout.settings_account_set_item);
    }

    @Override
    protected void bindView(View view, final AccountBean bean) {
        ImageView icon = (ImageView) view.findViewById(R.id.icon1);
        TextView account = (TextView) view.findViewById(R.id.account1);
        final ImageView checkbox = (ImageView) view.findViewById(R.id.checkbox1);

        // A zero icon id skips the call, so a recycled row keeps the icon it had.
        if (bean.getIconId() != 0) {
            icon.setImageResource(bean.getIconId());
        }
        account.setText(bean.getAccountName());
        checkbox.setImageResource(bean.getIsAutoBackup() ? R.drawable.checkbox_gallery_image_select
                : R.drawable.checkbox_gallery_image_normal);
        // A new listener replaces the old one on every bind, so a recycled row acts on the account
        // now bound to it.
        view.findViewById(R.id.line1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bean.setIsAutoBackup(!bean.getIsAutoBackup());
                // The flag is inverted on the bean first, so the preference stores the new value.
                GallerySettingsPreference.getInstance(mContext).setAutoSync(bean.getAccountName(),
                        bean.getIsAutoBackup());
                checkbox.setImageResource(bean.getIsAutoBackup() ? R.drawable.checkbox_gallery_image_select
                        : R.drawable.checkbox_gallery_image_normal);
            }
        });
    }
}
