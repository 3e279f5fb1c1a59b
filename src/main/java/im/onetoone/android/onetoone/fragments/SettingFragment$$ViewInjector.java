/*
 * Copies the settings screen's views into a SettingFragment and clears them again. inject looks up
 * each of seven widgets by resource id through ButterKnife's Finder and casts it into the matching
 * field, and reset sets the same fields back to null. inject has to run before the fragment
 * touches any of these views.
 */
package im.onetoone.android.onetoone.fragments;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import im.onetoone.android.R;

public class SettingFragment$$ViewInjector {
    /**
     * findRequiredView fails when the id is absent from source, and the quoted field name goes
     * into that failure message. Each cast assumes the layout declares that widget type, otherwise
     * a ClassCastException follows.
     */
    public static void inject(ButterKnife.Finder finder, final im.onetoone.android.onetoone.fragments.SettingFragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.photo_and_name_container, "field 'mContainer'");
        target.mContainer = (RelativeLayout) view;
        view = finder.findRequiredView(source, R.id.et_logged_user_fullname, "field 'mFullnameEditView'");
        target.mFullnameEditView = (EditText) view;
        view = finder.findRequiredView(source, R.id.iv_logged_user_avatar, "field 'mAvatarView'");
        target.mAvatarView = (ImageView) view;
        view = finder.findRequiredView(source, R.id.tv_my_phone_number, "field 'mMyPhone'");
        target.mMyPhone = (TextView) view;
        view = finder.findRequiredView(source, R.id.pw_progress, "field 'mProgress'");
        target.mProgress = (ProgressBar) view;
        view = finder.findRequiredView(source, R.id.cb_sounds, "field 'mIsSoundEnabledView'");
        target.mIsSoundEnabledView = (CheckBox) view;
        view = finder.findRequiredView(source, R.id.cb_vibration, "field 'mIsVibrationEnabledView'");
        target.mIsVibrationEnabledView = (CheckBox) view;
    }

    public static void reset(im.onetoone.android.onetoone.fragments.SettingFragment target) {
        target.mContainer = null;
        target.mFullnameEditView = null;
        target.mAvatarView = null;
        target.mMyPhone = null;
        target.mProgress = null;
        target.mIsSoundEnabledView = null;
        target.mIsVibrationEnabledView = null;
    }
}
