/*
 * Lets the user type a phone number on an on-screen keypad, then sends it for confirmation and
 * opens the SMS code screen. The starting number comes from the saved preferences or from the
 * device's line number, and it keeps a leading "+". Each key press saves the number again and
 * resizes the text by small steps to fit the field. The request task shows errors in a Crouton
 * banner. A success or an SMS timeout stores the number and the waiting-for-SMS status before
 * moving on.
 */
package im.onetoone.android.onetoone.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import im.onetoone.android.R;
import im.onetoone.android.onetoone.activities.InputSmsConfimationActivity;
import im.onetoone.android.onetoone.helpers.network.DuduIMApi;
import im.onetoone.android.onetoone.helpers.network.DuduJsonError;
import im.onetoone.android.onetoone.tasks.DuduTask;
import im.onetoone.android.settings.Prefs;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class InputPhoneFragment extends VisibleFragment {
	public static final String ARG_PHONE_NUMBER = "phoneNumber";
	private Button mNextButton;
	private String mPhoneNumber;
	private TextView mPhoneView;
	private Prefs mPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = new Prefs();
		// The saved number comes first; the device line number is only used when the saved one is
		// empty or only "+".
		mPhoneNumber = mPrefs.getPhoneNumber();

		if (TextUtils.isEmpty(mPhoneNumber) || mPhoneNumber.equals("+")) {
			TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getLine1Number() != null && tm.getLine1Number().length() > 0) {
				// A device number such as "123" becomes "+123"; one that already starts with "+"
				// is kept as it is.
				if (TextUtils.isEmpty(tm.getLine1Number()) || tm.getLine1Number().charAt(0) != '+') {
					this.mPhoneNumber = "+" + tm.getLine1Number();
				} else {
					this.mPhoneNumber = tm.getLine1Number();
				}
			} else {
				// With no device number the field starts with just "+", so the keypad always
				// appends after a plus sign.
				mPhoneNumber = "+";
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View v =
				inflater.inflate(R.layout.fragment_input_phone, container, false);

		mNextButton = (Button) v.findViewById(R.id.buttonNextPage);
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkPhone();
			}
		});

		mPhoneView = (TextView) v.findViewById(R.id.phoneInput);
		mPhoneView.setText(mPhoneNumber);

		// Each call changes the text size by at most 3 pixels, so three calls can move it by up to
		// 9 pixels.
		changeSizeToFitScreen(mPhoneView, mPhoneNumber);
		changeSizeToFitScreen(mPhoneView, mPhoneNumber);
		changeSizeToFitScreen(mPhoneView, mPhoneNumber);

		// One listener serves all ten digit keys: it appends the text of the key pressed, then
		// resizes and saves the number.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TextView digitView = (TextView) view;
				String working = mPhoneView.getText().toString();
				String digit = digitView.getText().toString();
				mPhoneNumber = working + digit;
				mPhoneView.setText(mPhoneNumber);
				changeSizeToFitScreen(mPhoneView, mPhoneNumber);
				// The number is saved on each key press, so a recreated screen starts from the
				// same digits.
				mPrefs.setPhoneNumber(mPhoneNumber);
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
		ImageButton del = (ImageButton) v.findViewById(R.id.btn_backspace);
		// Removes the last character but never leaves the field empty: "+1" becomes "+", and "+"
		// becomes "" and then "+" again.
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String working = mPhoneView.getText().toString();
				if (working == null) {
					working = "+";
				}
				working = working.substring(0, working.length() - 1);
				if (working.length() == 0) {
					working = "+";
				}
				mPhoneNumber = working;
				mPhoneView.setText(working);
				changeSizeToFitScreen(mPhoneView, working);
				mPrefs.setPhoneNumber(working);
			}
		});

		return v;
	}

	/**
	 * Changes the size by one step per call, reading the widths of the text and the view. MAX_SIZE
	 * is 32dp in pixels, 64 at a density of 2. It is both the margin kept free on the right and
	 * the largest size allowed.
	 */
	private void changeSizeToFitScreen(View phoneView, String phoneNumber) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float MAX_SIZE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, metrics);

		Rect bounds = new Rect();
		Paint textPaint = mPhoneView.getPaint();

		textPaint.getTextBounds(phoneNumber, 0, phoneNumber.length(), bounds);
		int textWidth = bounds.width();
		int textHeight = bounds.height();

		int viewWidth = mPhoneView.getWidth();
		int viewHeight = mPhoneView.getHeight();

		float newSize = mPhoneView.getTextSize();

		// With a view 500 wide and a margin of 64, text 450 wide shrinks from 60 to 57 pixels.
		// Text 300 wide that is shorter than the view grows by 3 instead, and the result never
		// exceeds the maximum.
		if (textWidth > viewWidth - MAX_SIZE) {
			newSize -= 3;
		} else if (textHeight < viewHeight && textWidth < viewWidth - MAX_SIZE) {
			newSize += 3;
		}

		mPhoneView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(newSize, MAX_SIZE));
	}

	private void checkPhone() {
		DuduTask task = new DuduTask() {

			@Override
			protected JSONObject doRequest() throws IOException, JSONException {
				DuduIMApi api = new DuduIMApi();
				// Sends the number as it is shown in the field, not the stored mPhoneNumber.
				return api.confirmPhoneNumber(mPhoneView.getText().toString(), getActivity());
			}

			@Override
			public void onResult(JSONObject result) throws JSONException {
				// Any successful reply moves on to the SMS screen; the reply body is not read.
				startInputSmsActivity();
			}

			@Override
			public void onApiError(DuduJsonError error) throws JSONException {
				Style alert =
						new Style.Builder().setBackgroundColor(R.color.crouton_black)
								.setTextColor(R.color.white)
								.setHeight(144)
								.setGravity(Gravity.CENTER).build();
				// The message is shown only when the error carries one and the screen is still open.
				if (error != null && error.message() != null && getActivity() != null) {
					Crouton.makeText(getActivity(), error.message(), alert).show();
				}
				// Even on an API error, an SMS timeout still moves on, so the user can type a code
				// that was already sent.
				if (error != null && error.code() == DuduJsonError.ERROR_SMS_TIMEOUT) {
					startInputSmsActivity();
				}
			}

			@Override
			public void onCommonError(Exception e) {
				Style alert =
						new Style.Builder().setBackgroundColor(R.color.crouton_black)
								.setTextColor(R.color.white)
								.setHeight(144)
						.setGravity(Gravity.CENTER).build();
				if (e != null) {
					Crouton.makeText(getActivity(), e.getLocalizedMessage(), alert).show();
				}
			}
		};
		task.execute();
	}

	private void startInputSmsActivity() {
		// The number and the status are saved before the activity check, so they are kept even if
		// the screen has already closed.
		mPrefs.setPhoneNumber(mPhoneNumber);
		mPrefs.setRegistrationStatus(Prefs.Const.REG_STATUS_WAITING_FOR_SMS);
		// The screen may have been closed before the answer came.
		if (getActivity() == null) return;
		Intent inputSms = new Intent(getActivity(), InputSmsConfimationActivity.class);
		// These flags start the SMS screen as a fresh task, so Back does not return to the phone
		// entry.
		inputSms.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(inputSms);
	}
}
