/*
 * Keeps the app's registration state, user profile fields, translation language, notification
 * toggles and two one-time flags in one private SharedPreferences file, through typed getter and
 * setter pairs. Each getter supplies its own default when the key is absent, and each setter opens
 * a fresh editor and commits at once, so every change is written on its own. The preferences
 * handle is fetched lazily and cached in the instance.
 */
package im.onetoone.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

import im.onetoone.android.onetoone.OneToOneApplication;

public class Prefs {

    /**
     * Int codes stored under OTO_REGISTRATION_STATUS; a fresh install or cleared file reads as 0,
     * not registered.
     */
    public static final class Const {

        public static final int REG_STATUS_NOT_REGISTERED = 0;
        public static final int REG_STATUS_WAITING_FOR_SMS = 1;
        public static final int REG_STATUS_FIRST_LOGIN = 2;
        public static final int REG_STATUS_REGISTERED = 3;

    }

    /**
     * File name handed to getSharedPreferences; changing it would leave values saved under the old
     * name unread.
     */
    public static final String OTO_PREFERENCES = "OTO_PREFS";

    /**
     * Key strings inside the file; renaming a value here orphans data already saved under the old
     * key.
     */
    public static final String OTO_LAST_TAB_INDEX = "LAST_TAB_INDEX";
    public static final String OTO_REGISTRATION_STATUS = "REGISTRATION_STATUS";
    public static final String OTO_USER_FIRST_NAME = "FIRST_NAME";
    public static final String OTO_USER_LAST_NAME = "LAST_NAME";
    public static final String OTO_USER_PHONE_NUMBER = "PHONE_NUMBER";
    public static final String OTO_MY_TRANSLATION_LANGUAGE = "MY_LANGUAGE";
    public static final String OTO_USER_AVATAR = "AVATAR";
    public static final String OTO_SMS_CODE = "SMS_CODE";
    public static final String OTO_VIBRATE = "VIBRATE";
    public static final String OTO_SOUND = "SOUND";
    public static final String OTO_IS_PARSE_INSTALLATION_SAVED = "IS_PARSE_SAVED";

    public static final String OTO_SHOULD_SEND_HELLO_TO_FRIENDS = "SHOULD_SEND_HELLO";

    /**
     * Null until the first prefs() call, then reused by every accessor on this instance.
     */
    private SharedPreferences mPrefs;

    private SharedPreferences prefs() {
        if (mPrefs == null) {
            // Created on first use and then cached. The application instance must already exist
            // when any accessor first runs.
            mPrefs = OneToOneApplication.getApplication().getSharedPreferences(OTO_PREFERENCES,
                    Context.MODE_PRIVATE);
        }
        return mPrefs;
    }

    /**
     * Returns a new editor each call, so a setter's put only reaches storage through the commit
     * chained onto it.
     */
    private SharedPreferences.Editor editPrefs() {
        return prefs().edit();
    }

    /**
     * Removes every key, after which each getter returns its default, for example status 0,
     * vibration true and sound false.
     */
    public void clearPreferences() {
        // commit writes synchronously and returns only after the disk write, unlike apply.
        editPrefs().clear().commit();
    }

    public int getRegistrationStatus() {
        return prefs().getInt(OTO_REGISTRATION_STATUS, Const.REG_STATUS_NOT_REGISTERED);
    }

    /**
     * Any int is accepted; nothing restricts it to the Const codes.
     */
    public void setRegistrationStatus(int newStatus) {
        editPrefs().putInt(OTO_REGISTRATION_STATUS, newStatus).commit();
    }

    public int getLastTabIndex() {
        return prefs().getInt(OTO_LAST_TAB_INDEX, 0);
    }

    public void setLastTabIndex(int index) {
        editPrefs().putInt(OTO_LAST_TAB_INDEX, index).commit();
    }

    public String getFirstName() {
        return prefs().getString(OTO_USER_FIRST_NAME, "");
    }

    public void setFirstName(String firstName) {
        editPrefs().putString(OTO_USER_FIRST_NAME, firstName).commit();
    }

    /**
     * For example, a stored "null" comes back as "", while "Smith" is returned unchanged.
     */
    public String getLastName() {
        String lastName = prefs().getString(OTO_USER_LAST_NAME, "");
        // a missing last name may have been stored as the text "null"
        if (lastName.equals("null")) {
            lastName = "";
        }
        return lastName;
    }

    public void setLastName(String lastName) {
        editPrefs().putString(OTO_USER_LAST_NAME, lastName).commit();
    }

    public String getAvatar() {
        return prefs().getString(OTO_USER_AVATAR, "");
    }

    public void setAvatar(String avatar) {
        editPrefs().putString(OTO_USER_AVATAR, avatar).commit();
    }

    public String getPhoneNumber() {
        return prefs().getString(OTO_USER_PHONE_NUMBER, "");
    }

    public void setPhoneNumber(String number) {
        editPrefs().putString(OTO_USER_PHONE_NUMBER, number).commit();
    }

    public String getSmsCode() {
        return prefs().getString(OTO_SMS_CODE, "");
    }

    public void setSmsCode(String smsCode) {
        editPrefs().putString(OTO_SMS_CODE, smsCode).commit();
    }

    public String getLanguage() {
        return prefs().getString(OTO_MY_TRANSLATION_LANGUAGE, "");
    }

    public void setLanguage(String language) {
        editPrefs().putString(OTO_MY_TRANSLATION_LANGUAGE, language).commit();
    }

    /**
     * Vibration defaults to on when never set, whereas sound and both flags below default to off.
     */
    public boolean isVibrationEnabled() {
        return prefs().getBoolean(OTO_VIBRATE, true);
    }

    public void setVibrationEnabled(boolean vibrate) {
        editPrefs().putBoolean(OTO_VIBRATE, vibrate).commit();
    }

    public boolean isSoundEnabled() {
        return prefs().getBoolean(OTO_SOUND, false);
    }

    public void setSoundEnabled(boolean sound) {
        editPrefs().putBoolean(OTO_SOUND, sound).commit();
    }

    public boolean shouldSendHelloToFriends() {
        return prefs().getBoolean(OTO_SHOULD_SEND_HELLO_TO_FRIENDS, false);
    }

    public void setShouldSendHello(boolean shouldSendHello) {
        editPrefs().putBoolean(OTO_SHOULD_SEND_HELLO_TO_FRIENDS, shouldSendHello).commit();
    }

    /**
     * Reads false until setParseInstallationSaved(true) has committed, and again after
     * clearPreferences.
     */
    public boolean isParseInstallationSaved() {
        return prefs().getBoolean(OTO_IS_PARSE_INSTALLATION_SAVED, false);
    }

    public void setParseInstallationSaved(boolean saved) {
        editPrefs().putBoolean(OTO_IS_PARSE_INSTALLATION_SAVED, saved).commit();
    }

}
