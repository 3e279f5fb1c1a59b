/*
 * Drives the screen where the user types a four-digit SMS code on an on-screen keypad. Each digit
 * or backspace updates both the code view and the code stored in Prefs, and onCreate restores that
 * stored code. When the fourth digit is entered, checkCode sends the stored phone number and the
 * code through a DuduTask. Success leads to the registration info screen, while a busy phone or
 * wrong device id leads straight to the main screen. The back button returns to phone entry.
 */
package im.onetoone.android.onetoone.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import im.onetoone.android.R;
import im.onetoone.android.onetoone.activities.InputPhoneActivity;
import im.onetoone.android.onetoone.activities.InputRegistrationInfoActivity;
import im.onetoone.android.onetoone.activities.OneToOneActivity;
import im.onetoone.android.onetoone.helpers.network.DuduIMApi;
import im.onetoone.android.onetoone.helpers.network.DuduJsonError;
import im.onetoone.android.onetoone.tasks.DuduTask;
import im.onetoone.android.settings.Prefs;

import java.io.IOException;
import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

public class InputSmsCodeFragment extends VisibleFragment {

    private static final String LOG_TAG = "InputSmsCodeFragment";

    @InjectView(R.id.tv_code_was_sent_to_number)
    TextView mCodeWasSendToNumber;

    @InjectView(R.id.btn_back)
    Button mBackButton;

    @InjectView(R.id.tv_sms_code_input)
    TextView mCodeEdit;

    @InjectView(R.id.btn_backspace)
    ImageButton mBackspace;

    /**
     * Code restored from Prefs in onCreate and shown in mCodeEdit when the view is built.
     */
    private String mCode;
    private Prefs mPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = new Prefs();
        mCode = mPrefs.getSmsCode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_input_sms, container, false);

        ButterKnife.inject(this, v);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is reset first, and clearing the task sends the user to phone entry
                // with no way back to this screen.
                mPrefs.setRegistrationStatus(Prefs.Const.REG_STATUS_NOT_REGISTERED);
                Intent inputPhone = new Intent(getActivity(), InputPhoneActivity.class);
                inputPhone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(inputPhone);
            }
        });

        // The message below needs the stored number; with none, view creation fails with this
        // exception.
        if(TextUtils.isEmpty(mPrefs.getPhoneNumber())) {
            // error: no phone number
            throw new InvalidParameterException("WTF?");
        }

        mCodeWasSendToNumber.setText(getString(R.string.code_was_sent_to_number, mPrefs.getPhoneNumber()));

        mCodeEdit.setText(mCode);

        // One listener serves all ten digit buttons and reads the digit from the clicked view's
        // text.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textView = (TextView) v;
                final String working = mCodeEdit.getText().toString();
                final String text = textView.getText().toString();

                String code = working + text;

                // Codes longer than four digits are dropped. For example, "123" plus "4" gives
                // "1234", which is shown, stored and checked, while a further "5" would make five
                // characters and be ignored, so the check runs only when the fourth digit lands.
                if (code.length() < 5) {
                    mCodeEdit.setText(code);
                    mPrefs.setSmsCode(code);
                }
                if (code.length() == 4) {
                    checkCode();
                }
            }
        };
        v.findViewById(R.id.number0).setOnClickListener(listener);
        v.findViewById(R.id.number1).setOnClickListener(listener);
        v.findViewById(R.id.number2).setOnClickListener(listener);
        v.findViewById(R.id.number3).setOnClickListener(listener);
        v.findViewById(R.id.number4).setOnClickListener(listener);
        v.findViewById(R.id.number5).setOnClickListener(listener);
        v.findViewById(R.id.number6).setOnClickListener(listener);
        v.findViewById(R.id.number7).setOnClickListener(listener);
        v.findViewById(R.id.number8).setOnClickListener(listener);
        v.findViewById(R.id.number9).setOnClickListener(listener);

        mBackspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String working = mCodeEdit.getText().toString();

                if(working == null) working = "";

                // Backspace on an empty code leaves it empty; otherwise the last digit goes, so
                // "123" becomes "12", and the shorter code is stored too.
                if ( working.length() > 0 ) {
                    working = working.substring(0, working.length() - 1);
                }

                mCodeEdit.setText(working);
                mPrefs.setSmsCode(working);
            }
        });


        return v;
    }


    private void checkCode() {
        // The code is taken when the request is scheduled, not read from the view when it runs.
        final String code = mCodeEdit.getText().toString();
        DuduTask task = new DuduTask() {

            @Override
            protected JSONObject doRequest() throws IOException, JSONException {
                // The phone number is read from Prefs when the request runs.
                String phoneNumber = mPrefs.getPhoneNumber();
                return new DuduIMApi().applyCode(phoneNumber, code, getActivity());
            }

            @Override
            public void onResult(JSONObject resultJson) throws JSONException {
                // A null result does nothing; any non-null reply counts as success and sets the
                // flag that a hello should be sent.
                if (resultJson != null) {
                    Log.d(LOG_TAG, "Server say: " + resultJson.toString());

                    mPrefs.setShouldSendHello(true);
                    startInputRegistrationInfoActivity();
                }
            }

            @Override
            public void onApiError(DuduJsonError error) throws JSONException {
                Style ok = new Style.Builder()
                        .setBackgroundColor(R.color.crouton_black)
                        .setTextColor(R.color.white)
                        .setHeight(144)
                        .setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL)
                        .build();
                if (error != null) {

                    // These two error codes skip name entry and go straight to the main screen
                    // with the hello flag cleared.
                    if (error.code() == DuduJsonError.ERROR_PHONE_BUSY || error.code() == DuduJsonError.ERROR_WRONG_DEVICE_ID) {
                        mPrefs.setShouldSendHello(false);
                        startMainActivity();
                    } else if (getActivity() == null) {
                        // the screen was closed before the answer came
                    } else if (error.message() != null){
                        Crouton.makeText(getActivity(), error.message(), ok).show();
                        Log.d(LOG_TAG, "Error on confirm phone " + error.message() + " code " + error.code());
                    } else {
                        Crouton.makeText(getActivity(), getString(R.string.unknown_error), ok).show();
                        Log.d(LOG_TAG, "Unknown error on confirm phone");
                    }
                }
            }

            @Override
            public void onCommonError(Exception e) {
            }

        };
        task.execute();

    }

    private void startInputRegistrationInfoActivity() {
        // Prefs are updated before the activity check, so they change even when the screen is
        // already gone.
        mPrefs.setSmsCode("");
        mPrefs.setRegistrationStatus(Prefs.Const.REG_STATUS_FIRST_LOGIN);
        // The screen may have been closed before the answer came.
        if (getActivity() == null) return;
        Intent i = new Intent(getActivity(), InputRegistrationInfoActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    private void startMainActivity() {
        mPrefs.setSmsCode("");
        mPrefs.setRegistrationStatus(Prefs.Const.REG_STATUS_REGISTERED);
        // Same order as above: Prefs change first, and the launch happens only with an attached
        // activity.
        if (getActivity() == null) return;

        Intent i = new Intent(getActivity(), OneToOneActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }
}
