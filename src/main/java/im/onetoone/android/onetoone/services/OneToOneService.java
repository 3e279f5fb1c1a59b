package im.onetoone.android.onetoone.services;

import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import im.onetoone.android.onetoone.helpers.database.OneToOneDatabaseManager;

import java.util.ArrayList;

/**
 * Service class provides 1to1 account connection in background services.
 */
public class OneToOneService extends OneToOneServiceJabberLevel {
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // I N S T A N C E   V A R I A B L E S 
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static StatusListener mStatusListener = new OneToOneStatusListener();

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // C L A S S   M E T H O D S
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Starts the service.
     * <br/>
     * @param a_phoneNumber - user's phone number
     * @param a_requestCode - binding requested code
     * @param a_activity - ownership activity class
     * @return the PendingIntent for the result
     */
    public static PendingIntent start(String a_phoneNumber, int a_requestCode, Activity a_activity)
    {
        // Passing OneToOneService.class names this subclass as the service the base-level call
        // targets. Every helper below passes it the same way.
        return OneToOneServiceJabberLevel.start(a_phoneNumber, a_requestCode, a_activity, OneToOneService.class);
    }

    /**
     * Starts the service.
     * <br/>
     * @param a_phoneNumber - user's phone number
     * @param a_context - calling context
     */
    public static void start(String a_phoneNumber, Context a_context)
    {
        // This overload returns nothing. StartupReceiver uses it. Callers that need a result
        // PendingIntent use the Activity overload instead.
        OneToOneServiceJabberLevel.start(a_phoneNumber, a_context, OneToOneService.class);
    }

    /**
     * Stops the service.
     * <br/>
     * @param a_context - the calling context
     */
    public static void stop(Context a_context)
    {
        OneToOneServiceJabberLevel.stop(a_context, OneToOneService.class);
    }

    /**
     * The status listener follows the service's state broadcasts while the service runs.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mStatusListener, new IntentFilter(ACTION_STATUS_CHANGED));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mStatusListener);
        super.onDestroy();
    }

    /**
     * Device connected to a network: stop waiting and restart the service.
     */
    @Override
    protected void onNetworkAvailable()
    {
        // The network wait set by startWaitingNetwork is stopped first, and only then is the
        // service restarted.
        OneToOneServiceJabberLevel.stopWaitingNetwork(this, OneToOneService.class);
        OneToOneServiceJabberLevel.restart(this, OneToOneService.class);
    }

    /**
     * Device disconnected from any network, wait before restart.
     * <br/>
     * @param a_context - the calling context
     */
    private static void startWaitingNetwork(Context a_context)
    {
        // Called by OneToOneStatusListener when a disconnect reports reason 2. The value 5000 is
        // the wait passed to waitForNetwork.
        OneToOneServiceJabberLevel.waitForNetwork(5000, a_context, OneToOneService.class);
    }

    /**
     * Returns the service connection state.
     * <br/>
     * @return one of values: 0 – disconnected, 2 – connected, or another state.
     */
    public static int getState() {
        // Reads the single static listener, so every caller in the process sees the state from the
        // last broadcast it handled.
        return mStatusListener.getState();
    }


    /**
     * Requests service to update the address book.
     * <br/>
     * @param a_context - the calling context
     */
    public static void updateAddressBook(Context a_context) {
        OneToOneServiceJabberLevel.updateAddressBook(a_context, OneToOneService.class);
    }

    /**
     * Requests service to send hello to friends.
     * <br/>
     * @param a_context - the calling context
     */
    public static void sendHelloToFriends(Context a_context) {
        OneToOneServiceJabberLevel.sendHelloToFriends(a_context, OneToOneService.class);
    }

    /**
     * Requests service to mark a message as read.
     * <br/>
     * @param a_recipient - message recipient, user
     * @param a_jabberId - ID of the message
     * @param a_context - the calling context
     */
    public static void messageReaded(String a_recipient, String a_jabberId, Context a_context) {
        // Single-message form. The overload below takes a list of IDs for the same recipient.
        OneToOneServiceJabberLevel.messageReaded(a_recipient, a_jabberId, a_context, OneToOneService.class);
    }

    /**
     * Requests service to mark a list of messages as read.
     * <br/>
     * @param a_recipient - message recipient, user
     * @param a_ids - list of message IDs
     * @param a_context - the calling context
     */
    public static void messageReaded(String a_recipient, ArrayList<String> a_ids, Context a_context) {
        OneToOneServiceJabberLevel.messageReaded(a_recipient, a_ids, a_context, OneToOneService.class);
    }

    /**
     * Requests service to send a message.
     * <br/>
     * @param a_id - ID of the message
     * @param a_text - text of the message
     * @param a_to - message recipient, user
     * @param a_context - the calling context
     */
    public static void sendMessage(long a_id, String a_text, String a_to, Context a_context) {
        // a_id is a numeric message ID, while a_to names the recipient.
        OneToOneServiceJabberLevel.sendMessage(a_id, a_text, a_to, a_context, OneToOneService.class);
    }

    /**
     * Requests service to send typing notification.
     * <br/>
     * @param a_to - message recipient, user
     * @param a_typing - true if user typing now
     * @param a_context - the calling context
     */
    public static void sendTyping(String a_to, boolean a_typing, Context a_context) {
        OneToOneServiceJabberLevel.sendTyping(a_to, a_typing, a_context, OneToOneService.class);
    }

    /**
     * Requests service to send an image.
     * <br/>
     * @param a_contactId - message recipient, user
     * @param a_imageData - binary data of image
     * @param a_context - the calling context
     */
    public static void sendImage(String a_contactId, byte[] a_imageData, Context a_context) {
        OneToOneServiceJabberLevel.sendImage(a_contactId, a_imageData, a_context, OneToOneService.class);
    }

    /**
     * Same as the byte-array overload above, but passes a file path instead of the image data.
     */
    public static void sendImage(String contactId, String filePath, Context context) {
        OneToOneServiceJabberLevel.sendImage(contactId, filePath, context, OneToOneService.class);
    }

    /**
     * Requests older messages of the dialog with the recipient.
     * <br/>
     * @param a_recipient - message recipient, user
     * @param a_offset - offset of messages from current chat recipient
     * @param a_fragment - handler fragment
     * @param a_requestCode - requested code
     * @return the PendingIntent for the result
     */
    public static PendingIntent getOldMessages(String a_recipient, int a_offset, Fragment a_fragment, int a_requestCode) {
        // The wrapper takes offset before fragment and requestCode, but it forwards requestCode
        // before offset. Keep this swap in mind when changing either signature.
        return OneToOneServiceJabberLevel.getOldMessages(a_recipient, a_requestCode, a_offset, a_fragment, OneToOneService.class);
    }

    /**
     * Requests service get translation for the message.
     * <br/>
     * @param a_text - text to translate
     * @param a_lang - translation language
     * @param a_duduId - message Dudu ID
     * @param a_context - the calling context
     */
    public static void translateMessage(String a_text, String a_lang, String a_duduId, Context a_context) {
        OneToOneServiceJabberLevel.translateMessage(a_text, a_lang, a_duduId, a_context, OneToOneService.class);
    }

    /**
     * Sets current user names for profile information.
     * <br/>
     * @param a_firstName - user's first name
     * @param a_lastName - user's last name
     * @param a_requestCode - binding requested code
     * @param a_fragment - the calling fragment
     * @return the PendingIntent for the result
     */
    public static PendingIntent setMyNames(String a_firstName, String a_lastName, int a_requestCode, Fragment a_fragment) {
        // The returned PendingIntent carries a_requestCode so the fragment can match the result.
        return OneToOneServiceJabberLevel.setMyNames(a_firstName, a_lastName, a_requestCode, a_fragment, OneToOneService.class);
    }

    /**
     * Sets user's avatar.
     * <br/>
     * @param a_imageData - binary data of avatar
     * @param a_context - the calling context
     */
    public static void setMyAvatar(byte[] a_imageData, Context a_context) {
        OneToOneServiceJabberLevel.setMyAvatar(a_imageData, a_context, OneToOneService.class);
    }

    /**
     * Uploads user's avatar from a file.
     * <br/>
     * @param context - the calling context
     * @param fileName - name of the avatar file
     */
    public static void uploadAvatarFile(Context context, String fileName) {
        // Despite its name, this forwards to setMyAvatar, using the overload that takes a file
        // name, with parameters in a different order from the byte-array form.
        OneToOneServiceJabberLevel.setMyAvatar(context, OneToOneService.class, fileName);
    }

    /**
     * Removes a dialog.
     * <br/>
     * @param dialogId - id of the dialog
     * @param a_context - the calling context
     */
    public static void removeDialogById(String dialogId, Context a_context) {
        OneToOneServiceJabberLevel.removeDialog(dialogId, a_context, OneToOneService.class);
    }

    /**
     * Removes a dialog found by the other user's id, rather than by the dialog id as
     * removeDialogById does.
     */
    public static void removeDialogByUserId(String userId, Context context) {
        OneToOneServiceJabberLevel.removeDialogByUserId(userId, context, OneToOneService.class);
    }

    /**
     * Marks a dialog as read.
     * <br/>
     * @param userId - user id of the dialog
     * @param a_context - the calling context
     */
    public static void readDialog(String userId, Context a_context) {
        OneToOneServiceJabberLevel.readDialog(userId, a_context, OneToOneService.class);
    }

    /**
     * Removes a message.
     * <br/>
     * @param a_messageId - id of the message
     * @param a_context - the calling context
     */
    public static void removeMessage(String a_messageId, Context a_context) {
        OneToOneServiceJabberLevel.removeMessage(a_messageId, a_context, OneToOneService.class);
    }

    /**
     * Removes list of messages.
     * <br/>
     * @param a_messageIds - list of message ids
     * @param a_context - the calling context
     */
    public static void removeMessages(ArrayList<String> a_messageIds, Context a_context) {
        OneToOneServiceJabberLevel.removeMessages(a_messageIds, a_context, OneToOneService.class);
    }

    /**
     * make love.
     * <br/>
     * @param a_userIds - list of friends id
     * @param a_context - the calling context
     */
    public static void makeLove(ArrayList<String> a_userIds, Context a_context) {
        OneToOneServiceJabberLevel.makeLove(a_userIds, a_context, OneToOneService.class);
    }

    /**
     * gets current user profile info.
     * <br/>
     * @param context - the calling context
     */
    public static void getMyProfileInfo(Context context) {
        OneToOneServiceJabberLevel.getMyProfileInfo(context, OneToOneService.class);
    }

    public static void saveParseInstallation(String installationId, Context context) {
        // Hands the installation id to the service.
        OneToOneServiceJabberLevel.saveParseInstallationId(installationId, context, OneToOneService.class);
    }

    /**
     * Marks all outgoing messages to the recipient as read in the database.
     * <br/>
     * @param recipientId - user id jabber
     * @param a_context - the calling context
     */
    public static void markOutgoingMessagesReadInDatabase(String recipientId, Context a_context)
    {
        // Database-only and limited to outgoing messages. markIncomingMessagesReadInDatabase
        // handles the other direction.
        OneToOneServiceJabberLevel.markOutgoingMessagesReadInDatabase(recipientId, a_context, OneToOneService.class);
    }

    /**
     * Marks all incoming messages from the sender as read in the database.
     * <br/>
     * @param senderId - user id jabber
     * @param a_context - the calling context
     */
    public static void markIncomingMessagesReadInDatabase(String senderId, Context a_context)
    {
        OneToOneServiceJabberLevel.markIncomingMessagesReadInDatabase(senderId, a_context, OneToOneService.class);
    }

    /**
     * Mark chat as read at the server.
     * <br/>
     * @param senderId - user Id jabber
     * @param a_context - the calling context
     */
    public static void apiMarkChatAsRead(String senderId, Context a_context)
    {
        // The server counterpart of marking read. The database helpers above do not call it.
        OneToOneServiceJabberLevel.apiMarkChatAsRead(senderId, a_context, OneToOneService.class);
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // I N N E R   C L A S S E S 
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Keeps service status information.
     * Waits for network after a network loss and updates dialogs and friends once connected.
     */
    public static class OneToOneStatusListener extends StatusListener
    {
        /**
         * Checks the new state.
         * <br/>
         * @param a_context - the context in which the receiver is running.
         * @param a_intent - intent with the state.
         */
        @Override
        public void onReceive(Context a_context, Intent a_intent)
        {
            // super.onReceive runs first, so the getState() checks below read the state after this
            // intent has been handled.
            super.onReceive(a_context, a_intent);

            // The bundle is used only to read the disconnect reason.
            Bundle l_extra = a_intent.getBundleExtra( "im.onetoone.android.services.ARGS" );

            // 0 - disconnected
            if ( getState() == STATE_OFFLINE ) {
                // For any other reason, a disconnect neither waits for the network nor
                // changes stored statuses.
                int reason = l_extra.getInt( "im.onetoone.android.services.1to1.REASON" );
                // 2 - network issue
                if ( reason == OneToOneServiceJabberHandler.REASON_NETWORK_UNAVAILABLE ) {
                    // Waiting for the network starts before all stored users are marked offline.
                    OneToOneService.startWaitingNetwork(a_context);
                    final OneToOneDatabaseManager manager = OneToOneDatabaseManager.getInstance( a_context );
                    manager.setOfflineStatusToAll(DuduServiceProtocol.USER_STATUS_UNAVAILABLE);
                }
            // 2 - connected
            } else if ( getState() == STATE_CONNECTED ) {
                // Synchronize dialogs and friends with server.
                OneToOneServiceApiLevel.updateDialogs( a_context, OneToOneService.class );
                // Both syncs run on every broadcast handled while connected, not only on the
                // change into it, so repeated connected broadcasts repeat both requests.
                OneToOneServiceApiLevel.updateFriendList( a_context, OneToOneService.class );
            }
        }

    }


}
