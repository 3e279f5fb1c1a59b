/*
 * Binds the registration fragment's five view fields to views looked up by id in a source object,
 * and clears them again. inject casts each found view to its field's type, and each lookup carries
 * a description naming the field it fills. reset sets the same five fields back to null so the
 * fragment no longer holds those views.
 */
package im.onetoone.android.onetoone.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.todddavies.components.progressbar.ProgressWheel;

import im.onetoone.android.R;

public class InputRegistrationInfoFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final InputRegistrationInfoFragment target, Object source) {
    View view;
    // Each lookup is a required one, and the cast that follows assumes the layout uses the
    // matching widget type for that id.
    view = finder.findRequiredView(source, R.id.iv_avatar, "field 'mAvatarView'");
    target.mAvatarView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.pw_progress, "field 'mProgressView'");
    target.mProgressView = (ProgressWheel) view;
    view = finder.findRequiredView(source, R.id.et_logged_user_first_name, "field 'mFirstNameView'");
    target.mFirstNameView = (EditText) view;
    view = finder.findRequiredView(source, R.id.et_logged_user_last_name, "field 'mLastNameView'");
    target.mLastNameView = (EditText) view;
    view = finder.findRequiredView(source, R.id.btn_done, "field 'btnDone'");
    target.btnDone = (Button) view;
  }

  public static void reset(InputRegistrationInfoFragment target) {
    target.mAvatarView = null;
    target.mProgressView = null;
    target.mFirstNameView = null;
    target.mLastNameView = null;
    target.btnDone = null;
  }
}
