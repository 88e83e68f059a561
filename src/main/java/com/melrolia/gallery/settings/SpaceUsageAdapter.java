/*
 * Fills one row of the settings list for an account. The row shows the server icon when the
 * account has one, a name line made of the server's display name and the account name, and a
 * space-usage bar and label. What the bar and label show depends on the status of the request that
 * fetches the account's space data. The row layout is handed to the superclass.
 */
package com.melrolia.gallery.settings;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolia.gallery.R;

import java.util.List;

/**
 * One row per signed-in account: its server, account name and the space it uses.
 */
public class SpaceUsageAdapter extends AccountListAdapter {
    public SpaceUsageAdapter(Context context, List<AccountBean> accounts) {
        super(context, accounts, R.layout.settings_srv_space_usage_item);
    }

    @Override
    protected void bindView(View view, AccountBean bean) {
        ImageView icon = (ImageView) view.findViewById(R.id.server1);
        TextView name = (TextView) view.findViewById(R.id.srv1_name);
        ProgressBar bar = (ProgressBar) view.findViewById(R.id.srv1_progressbar);
        TextView label = (TextView) view.findViewById(R.id.srv1_label);

        // An icon id of 0 means no icon, and the image view is then left as it was.
        if (bean.getIconId() != 0) {
            icon.setImageResource(bean.getIconId());
        }
        // A display-name id of 0 gives an empty server part, so account "a" is shown as " a", with
        // a leading space.
        String server = bean.getDisplayNameId() != 0 ? mContext.getString(bean.getDisplayNameId()) : "";
        name.setText(bean.getAccountName() == null ? server : server + " " + bean.getAccountName());

        // Only the success case sets the bar. The failure cases and the waiting case change the
        // label alone. Any status not listed falls to the waiting text.
        switch (bean.getGetSpaceDataStatus()) {
        case GallerySettingsActivity.GET_SRV_SPACE_DATA_STATUS_SUCCESS:
            GallerySettingsActivity.setProgress(bar, bean.getUsedSpace(), bean.getTotalSpace());
            label.setText(GallerySettingsActivity.getLabel(bean.getUsedSpace(), bean.getTotalSpace()));
            break;
        case GallerySettingsActivity.GET_SRV_SPACE_DATA_STATUS_FAILED_NETWORK:
            label.setText(R.string.wait_failed_network);
            break;
        case GallerySettingsActivity.GET_SRV_SPACE_DATA_STATUS_FAILED:
            label.setText(R.string.wait_failed);
            break;
        default:
            label.setText(R.string.wait_data);
            break;
        }
    }
}
