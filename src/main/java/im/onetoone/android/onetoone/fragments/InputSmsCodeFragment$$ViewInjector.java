/*
 * Binds the SMS code fragment's four view fields to views looked up by id in a source object,
 * casting each to its field's type, and clears them again. reset sets the same four fields to null
 * so the fragment stops holding those views.
 */
package im.onetoone.android.onetoone.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import im.onetoone.android.R;

public class InputSmsCodeFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final InputSmsCodeFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_code_was_sent_to_number, "field 'mCodeWasSendToNumber'");
    target.mCodeWasSendToNumber = (TextView) view;
    view = finder.findRequiredView(source, R.id.btn_back, "field 'mBackButton'");
    target.mBackButton = (Button) view;
    view = finder.findRequiredView(source, R.id.tv_sms_code_input, "field 'mCodeEdit'");
    target.mCodeEdit = (TextView) view;
    view = finder.findRequiredView(source, R.id.btn_backspace, "field 'mBackspace'");
    target.mBackspace = (ImageButton) view;
  }

  /**
   * Clears exactly the fields inject fills.
   */
  public static void reset(InputSmsCodeFragment target) {
    target.mCodeWasSendToNumber = null;
    target.mBackButton = null;
    target.mCodeEdit = null;
    target.mBackspace = null;
  }
}
