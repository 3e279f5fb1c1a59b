/*
 * Sets the four annotated view fields of ChatFragment from the inflated layout by id, casting each
 * to its widget type, and reset sets them back to null. inject has to run after the layout is
 * inflated and before any of those fields is read. ChatFragment.onCreateView does this through
 * ButterKnife.inject.
 */
package im.onetoone.android.onetoone.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;

import im.onetoone.android.R;

// Generated code from Butter Knife. Do not modify!
public class ChatFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final im.onetoone.android.onetoone.fragments.ChatFragment target, Object source) {
    View view;
    // The quoted text names the target field in the error that findRequiredView raises when this
    // id is missing from source.
    view = finder.findRequiredView(source, R.id.btn_attach_photo, "field 'mAttachPhotoButton'");
    target.mAttachPhotoButton = (Button) view;
    view = finder.findRequiredView(source, R.id.btn_message_send, "field 'mSendButton'");
    target.mSendButton = (Button) view;
    view = finder.findRequiredView(source, R.id.et_message_text, "field 'mEditText'");
    target.mEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.sl_swipe_layout, "field 'mSwipeLayout'");
    target.mSwipeLayout = (SwipeRefreshLayout) view;
  }

  /**
   * Clears exactly the fields that inject set, which drops the fragment's references to that view
   * tree.
   */
  public static void reset(im.onetoone.android.onetoone.fragments.ChatFragment target) {
    target.mAttachPhotoButton = null;
    target.mSendButton = null;
    target.mEditText = null;
    target.mSwipeLayout = null;
  }
}
