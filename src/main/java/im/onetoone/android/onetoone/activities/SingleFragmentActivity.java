/*
 * Base for screens made of one fragment in R.id.fragmentContainer. Subclasses supply the fragment,
 * and this class adds it and forwards activity results to it.
 */
package im.onetoone.android.onetoone.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import im.onetoone.android.R;

/**
 * Hosts the one fragment that createFragment() makes. The service's results come back through
 * createPendingResult to this activity, which hands them to the fragment.
 */
public abstract class SingleFragmentActivity extends Activity {

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        FragmentManager fm = getFragmentManager();
        // After recreation the FragmentManager has already restored the fragment, so a new one is
        // created only when the container is empty. Otherwise two fragments would stack.
        if (fm.findFragmentById(R.id.fragmentContainer) == null) {
            fm.beginTransaction().add(R.id.fragmentContainer, createFragment()).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (fragment != null) {
            // Every result is forwarded whatever its request code, so the fragment must pick out
            // its own.
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
