/*
 * Shows a contact's profile as an overlay screen. The avatar, name and phone number come from the
 * launching intent, and tapping the number places a call. Tapping the backdrop or pressing back
 * plays a fade-and-fall exit before the activity closes. The views are bound by ButterKnife right
 * after the layout is set, so every later step can use the injected fields. A push receiver is
 * registered only while the screen is in the foreground.
 */
package im.onetoone.android.onetoone.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.squareup.picasso.Picasso;

import im.onetoone.android.R;
import im.onetoone.android.imaging.ImageCropAndRound;
import im.onetoone.android.push.XmppAndParsePushReceiver;

public class ProfileActivity extends Activity {
    /**
     * Intent extra keys read in onCreate. Each one is optional: when it is absent, its view keeps
     * what the layout gives it.
     */
    public final static String EXTRA_ID = "extra_id";
    public final static String EXTRA_AVATAR = "extra_avatar";
    public final static String EXTRA_FULLNAME = "extra_fullname";

    @InjectView(R.id.iv_avatar) ImageView mAvatarView;
    @InjectView(R.id.tv_fullname) TextView mFullNameView;
    @InjectView(R.id.tv_phone_number) TextView mPhoneNumberView;

    /**
     * Registered in onResume and unregistered in onPause, so each unregister follows a matching
     * register. Unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private XmppAndParsePushReceiver mXmppParseReceiver = new XmppAndParsePushReceiver(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so this activity appears with the fade-in animation and the
        // screen underneath gets no exit animation.
        this.overridePendingTransition(R.anim.profile_show_alpha, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        ButterKnife.inject(this);

        findViewById(R.id.profile_main).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ProfileActivity.this.onBackPressed();
            }
        });

        Intent intent = getIntent();
        String id = intent.getStringExtra(EXTRA_ID);
        String fullName = intent.getStringExtra(EXTRA_FULLNAME);
        String avatar = intent.getStringExtra(EXTRA_AVATAR);

        // A null or empty URL skips loading, so the layout's own image stays in place.
        if(!TextUtils.isEmpty(avatar)) {
            Picasso.with(this)
                    .load(avatar)
                    .transform(new ImageCropAndRound(120, 120))
                    .into(mAvatarView);
        }

        if(fullName != null) mFullNameView.setText(fullName);

        if(id != null) {
            // the stored id uses 'm' in place of the leading '+'
            mPhoneNumberView.setText(id.replace('m','+'));
            // The dialled number is read back from the view, so it carries the replaced '+':
            // stored "m123" is shown and called as "+123". replace changes every 'm' in the
            // string, not only the first.
            mPhoneNumberView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mPhoneNumberView.getText().toString()));
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Both animations start together, but only the background fade has a listener, so closing
        // is timed by the fade alone and not by the fall.
        final View whiteBg = findViewById(R.id.profile_transparent_bg);
        final View profileContent = findViewById(R.id.profile_container);
        Animation avatarFallingAnim = AnimationUtils.loadAnimation(this, R.anim.profile_hide_fall);
        Animation bgFadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.profile_hide_alpha);
        bgFadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }
            // Hides the backdrop and the content, then calls the inherited back handling to finish
            // the activity. overridePendingTransition(0, 0) right after it stops the default exit
            // transition from playing over the custom one.
            @Override public void onAnimationEnd(Animation animation) {
                whiteBg.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                profileContent.setVisibility(View.GONE);
                ProfileActivity.super.onBackPressed();
                ProfileActivity.this.overridePendingTransition(0, 0);
            }
            @Override public void onAnimationRepeat(Animation animation) { }
        });
        whiteBg.startAnimation(bgFadeOutAnim);
        profileContent.startAnimation(avatarFallingAnim);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mXmppParseReceiver, XmppAndParsePushReceiver.getFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mXmppParseReceiver);
    }
}
