/*
 * Preference row that, when bound, compares the latest version code held in the controller's type
 * 1 data with the installed version code; if the stored one is larger, it attaches a "New" badge
 * beside the row.
 */
package com.fendetor.moeloli.moeand;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.fendetor.moeloli.controller.PhotosController;
import com.fendetor.moeloli.libs.BadgeView;

public class CheckUpgradePreference extends Preference {

    public CheckUpgradePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        if (PhotosController.getInstance().getPhotosData(PhotosController.getPhotosUriByType(1)).getLatestVersionCode()
                > MainApplication.getInstance().getVersionCode()) {
            BadgeView badgeView = new BadgeView(getContext());
            badgeView.setBadgeGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            badgeView.setText("New");
            // The badge goes on the row's second child view, centred vertically at its end.
            badgeView.setTargetView(((ViewGroup)view).getChildAt(1));
        }
    }
}
