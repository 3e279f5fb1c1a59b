/*
 * Shows a list of five share options with a "rate our app" footer and sends each click, by
 * position, to a matching action. Each action starts an activity or a dialog on the host activity.
 * Where the code catches a failure, it shows a Crouton alert instead. The row order in
 * ShareAdapter's constructor and the case numbers in the click switch must stay in step.
 */
package im.onetoone.android.onetoone.fragments;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookException;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import im.onetoone.android.R;
import im.onetoone.android.onetoone.activities.ContactListActivity;
import im.onetoone.android.onetoone.activities.OneToOneActivity;

public class ShareAndRateFragment extends Fragment {

    /**
     * Created in onViewCreated and set as the list's adapter there; it is null before the view
     * exists.
     */
    ShareAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_share_and_rate, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView mList = (ListView) view.findViewById(R.id.lv_share_and_rate);
        // The list is passed as parent only for layout params; attachToRoot is false because
        // addFooterView attaches the footer itself.
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_rate_our_app, mList, false);

        // The footer is added before setAdapter, which older platform versions require for header
        // and footer views.
        mList.addFooterView(footerView);
        mAdapter = new ShareAdapter(getActivity(), android.R.layout.simple_list_item_1);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position 5 is the "rate our app" footer
                switch (position) {
                    case 0: { sendShareSms(); break; }
                    case 1: { sendShareEmail(); break; }
                    case 2: { sendShareFacebookPost(); break; }
                    case 3: { sendShareTwit(); break; }
                    case 4: { showChooserDialog(); break; }
                    case 5: { openRateApplication(); }
                }
            }
        });
    }

    private void openRateApplication() {

        try {

            // If no app handles the market scheme, startActivity throws ActivityNotFoundException,
            // which this broad catch turns into an alert.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "im.onetoone.android")));
        } catch (Exception e) {

            Crouton.showText(getActivity(), getString(R.string.error_no_play_market), Style.ALERT);
        }
    }

    private void sendShareEmail() {

        try {
            // ACTION_VIEW on a bare mailto: URI opens a mail client, with the subject and body
            // passed as extras.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_email_subject));
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.join_1to1_and_chat_with_me));
            startActivity(intent);
        } catch (Exception e) {

            Crouton.showText(getActivity(), getString(R.string.error_no_email_client), Style.ALERT);
        }
    }

    private void sendShareSms() {

        // SMS sharing sends nothing directly; it opens ContactListActivity so the user can pick
        // the recipients.
        Intent i = new Intent(getActivity(), ContactListActivity.class);

        startActivity(i);
    }

    private void sendShareTwit() {

        try {
            Intent tweet_in_native_app = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("twitter://post?message=" + getString(R.string.join_1to1_and_chat_with_me)));
            startActivity(tweet_in_native_app);
        } catch (ActivityNotFoundException e) {
            Crouton.showText(getActivity(), getString(R.string.error_no_twitter_client), Style.ALERT);
        }
    }

    private void sendShareFacebookPost() {

        // The host activity must be a OneToOneActivity; only FacebookException is caught here.
        try {
            ((OneToOneActivity)getActivity()).showFacebookDialog();
        } catch (FacebookException e) {
            Crouton.showText(getActivity(), getString(R.string.error_facebook_is_not_installed), Style.ALERT);
        }
    }

    private void showChooserDialog() {

        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.join_1to1_and_chat_with_me));
            sendIntent.setType("text/plain");
            // The chooser lets the user pick any app that accepts text/plain ACTION_SEND. A
            // failure shows the same no-email-client message as the email path.
            startActivity(Intent.createChooser(sendIntent, getString(R.string.select_app)));
        } catch (Exception e) {

            Crouton.showText(getActivity(), getString(R.string.error_no_email_client), Style.ALERT);
        }
    }

    /**
     * Pairs a drawable resource id with the label shown in a share row.
     */
    class ShareItem {

        public int iconResouce;
        public String text;

        public ShareItem(int iconResouce, String text) {
            this.iconResouce = iconResouce;
            this.text = text;
        }
    }

    class ShareAdapter extends ArrayAdapter<ShareItem> {

        /**
         * Runs while the fragment is attached, since getString resolves through the enclosing
         * fragment.
         */
        public ShareAdapter(Context context, int resource) {
            super(context, resource);

            add(new ShareItem(R.drawable.ic_sms, getString(R.string.share_via_sms)));
            add(new ShareItem(R.drawable.ic_mail, getString(R.string.share_via_email)));
            add(new ShareItem(R.drawable.ic_facebook, getString(R.string.share_via_facebook)));
            add(new ShareItem(R.drawable.ic_twitter, getString(R.string.share_via_twitter)));
            add(new ShareItem(R.drawable.ic_action_share, getString(R.string.share_via_other)));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;

            // A null convertView means a fresh row, so it is inflated and its Holder is cached in
            // the tag; recycled rows reuse the tagged Holder and skip the findViewById lookups.
            if (null == convertView) {

                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_share_option, parent, false);
                holder = new Holder();
                holder.icon = (ImageView)convertView.findViewById(R.id.iv_share_option_icon);
                holder.text = (TextView)convertView.findViewById(R.id.tv_share_option_text);

                convertView.setTag(holder);
            } else {

                holder = (Holder) convertView.getTag();
            }

            holder.text.setText(getItem(position).text);
            holder.icon.setImageResource(getItem(position).iconResouce);

            return convertView;
        }

        class Holder {

            ImageView icon;
            TextView text;
        }
    }
}
