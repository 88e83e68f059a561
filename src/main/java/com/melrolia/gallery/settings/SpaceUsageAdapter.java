package com.melrolia.gallery.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolia.gallery.R;

import java.util.List;

/**
 * One row per signed-in account: its server, account name and the space it uses.
 */
public class SpaceUsageAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<AccountBean> mAccounts;

    public SpaceUsageAdapter(Context context, List<AccountBean> accounts) {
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
            view = LayoutInflater.from(mContext).inflate(R.layout.settings_srv_space_usage_item, parent, false);
        }
        AccountBean bean = mAccounts.get(position);
        ImageView icon = (ImageView) view.findViewById(R.id.server1);
        TextView name = (TextView) view.findViewById(R.id.srv1_name);
        ProgressBar bar = (ProgressBar) view.findViewById(R.id.srv1_progressbar);
        TextView label = (TextView) view.findViewById(R.id.srv1_label);

        if (bean.getIconId() != 0) {
            icon.setImageResource(bean.getIconId());
        }
        String server = bean.getDisplayNameId() != 0 ? mContext.getString(bean.getDisplayNameId()) : "";
        name.setText(bean.getAccountName() == null ? server : server + " " + bean.getAccountName());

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
        return view;
    }
}
