/*
 * Copies the avatar, full-name and phone-number views from the profile layout into
 * ProfileActivity's fields, and clears those fields again. inject only works once the layout is
 * set, because findRequiredView fails if an id is missing and names the field in its error label.
 */
package im.onetoone.android.onetoone.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import im.onetoone.android.R;

public class ProfileActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final im.onetoone.android.onetoone.activities.ProfileActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.iv_avatar, "field 'mAvatarView'");
    target.mAvatarView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.tv_fullname, "field 'mFullNameView'");
    target.mFullNameView = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_phone_number, "field 'mPhoneNumberView'");
    target.mPhoneNumberView = (TextView) view;
  }
  /**
   * Sets to null all three view fields that inject filled.
   */
  public static void reset(im.onetoone.android.onetoone.activities.ProfileActivity target) {
    target.mAvatarView = null;
    target.mFullNameView = null;
    target.mPhoneNumberView = null;
  }
}
