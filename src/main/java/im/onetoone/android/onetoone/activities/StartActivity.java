/*
 * Entry screen that starts crash reporting and saves a default language. It then forwards to the
 * screen that matches the stored registration step: phone entry, SMS confirmation, profile
 * details, or the main or chat screen once registration is done. Routing happens in onResume, and
 * every target starts in a new, cleared task, so this screen does not stay behind it.
 */
package im.onetoone.android.onetoone.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import im.onetoone.android.onetoone.dictionaries.Settings;
import im.onetoone.android.settings.Prefs;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class StartActivity extends Activity {
    private Prefs mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        mPrefs = new Prefs();
        setupTranslateLanguage();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // registration status: 0 = phone, 1 = sms confirmation, 2 = profile info, otherwise done
        switch (mPrefs.getRegistrationStatus()) {
            case Prefs.Const.REG_STATUS_NOT_REGISTERED: startInputPhoneActivity();
                break;
            case Prefs.Const.REG_STATUS_WAITING_FOR_SMS: startInputSmsConfirmationActivity();
                break;
            case Prefs.Const.REG_STATUS_FIRST_LOGIN:
                startInputProfileInformationActivity();
                break;
            default:
                startMainActivity();
        }
    }

    /**
     * Runs only when no language is saved. The device locale's language picks one of three codes,
     * and any other language falls back to English, so a device set to "de" also stores "eng".
     */
    private void setupTranslateLanguage() {
        Prefs prefs = new Prefs();
        String language = prefs.getLanguage();
        if (TextUtils.isEmpty(language)) {
            Locale locale = this.getResources().getConfiguration().locale;
            language = locale.getLanguage();
            if (language.equals("en"))
                prefs.setLanguage(Settings.LANGUAGES.ENGLISH);
            else if (language.equals("ru"))
                prefs.setLanguage(Settings.LANGUAGES.RUSSIAN);
            else if (language.equals("ar"))
                prefs.setLanguage(Settings.LANGUAGES.ARABIC);
            else prefs.setLanguage(Settings.LANGUAGES.ENGLISH);
        }
    }

    private void startInputPhoneActivity() {
        Intent i = new Intent(getBaseContext(), InputPhoneActivity.class);
        // The two flags are separate bits, so adding them equals OR-ing them. Together they start
        // the screen as the root of a fresh task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    private void startInputSmsConfirmationActivity() {
        Intent i = new Intent(getBaseContext(), InputSmsConfimationActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    private void startInputProfileInformationActivity() {
        Intent i = new Intent(getBaseContext(), InputRegistrationInfoActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    private void startMainActivity() {
        // A launch that carries a data URI goes to ChatActivity with the same URI and all the
        // original extras; otherwise the main list screen opens.
        Intent intent = getIntent();

        Intent i;
        String dataString = intent == null ? null : intent.getDataString();

        if (dataString == null)
            i = new Intent(getBaseContext(), OneToOneActivity.class);
        else {
            i = new Intent(this, ChatActivity.class);
            i.setData(intent.getData());
            i.putExtras(intent);
        }

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }
}
