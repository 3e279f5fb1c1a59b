/*
 * Hosts InputPhoneFragment as its only screen, added once by the base class.
 */
package im.onetoone.android.onetoone.activities;

import android.app.Fragment;

import im.onetoone.android.onetoone.fragments.InputPhoneFragment;

public class InputPhoneActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new InputPhoneFragment();
    }
}
