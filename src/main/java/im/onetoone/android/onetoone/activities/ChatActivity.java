/*
 * Hosts one chat screen. While resumed, it listens for push broadcasts through its own receiver,
 * registered in onResume and unregistered in onPause.
 */
package im.onetoone.android.onetoone.activities;

import android.app.Fragment;
import android.content.Intent;

import im.onetoone.android.onetoone.fragments.ChatFragment;
import im.onetoone.android.push.XmppAndParsePushReceiver;

/**
 * Opens a chat by its "chat" id, by "contactId" with "contactName", or by the contact id that ends
 * the data URI a launch passes on.
 */
public class ChatActivity extends SingleFragmentActivity {
    private XmppAndParsePushReceiver mXmppParseReceiver = new XmppAndParsePushReceiver(false);

    @Override
    protected Fragment createFragment() {
        Intent intent = getIntent();
        long chatId = intent.getLongExtra("chat", -1);
        // -1 marks a missing chat id; a stored chat id takes precedence over the contact extras.
        if (chatId != -1) {
            return ChatFragment.newInstance(chatId);
        }
        String contactId = intent.getStringExtra("contactId");
        if (contactId == null && intent.getData() != null) {
            // A launch with no contactId and a data URI ending in /42 opens the chat with contact
            // "42". With neither, the fragment gets a null id.
            contactId = intent.getData().getLastPathSegment();
        }
        return ChatFragment.newInstance(contactId, intent.getStringExtra("contactName"));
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
