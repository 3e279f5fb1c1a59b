/*
 * Hosts InputSmsCodeFragment as its only screen, added once by the base class.
 */
package im.onetoone.android.onetoone.activities;

import android.app.Fragment;

import im.onetoone.android.onetoone.fragments.InputSmsCodeFragment;

public class InputSmsConfimationActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new InputSmsCodeFragment();
    }
}
