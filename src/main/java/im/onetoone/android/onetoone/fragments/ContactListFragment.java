/*
 * Lets the user pick phone contacts and invite them to the app by SMS. A ContactsLoader fills a
 * ContactsAdapter that keeps the set of selected numbers. Row taps, a select-all checkbox and a
 * search field change the selection or the query, and each selection change or load refreshes a
 * count in the action bar title. The selection and the select-all state survive recreation through
 * the saved instance state. The invite menu item sends one SMS intent addressed to every selected
 * number.
 */
package im.onetoone.android.onetoone.fragments;

import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import im.onetoone.android.R;
import im.onetoone.android.onetoone.dictionaries.Settings;
import im.onetoone.android.onetoone.helpers.adapters.ContactsAdapter;
import im.onetoone.android.onetoone.helpers.cursors.ContactCursor;
import im.onetoone.android.onetoone.helpers.loaders.ContactsLoader;

import java.util.ArrayList;

public class ContactListFragment extends VisibleListFragment implements
        LoaderManager.LoaderCallbacks {

    private ContactsAdapter mContactsAdapter;
    /**
     * Set by the search field's focus listener and read by its key listener.
     */
    private boolean isSearchFocused;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Passes null for the selection on first creation and the saved numbers list after
        // recreation.
        if (savedInstanceState == null)
            mContactsAdapter = new ContactsAdapter(getActivity(), null, null);
        else {
            ArrayList<String> numbers = savedInstanceState.getStringArrayList("selected_numbers");
            mContactsAdapter = new ContactsAdapter(getActivity(), null, numbers);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("selected_numbers", mContactsAdapter.getSelectedContacts());
        // Reads the checkbox from the current view, so this expects the view to exist when the
        // state is saved.
        boolean checkedAll = ((CheckBox)getView().findViewById(R.id.cb_select_all)).isChecked();
        outState.putBoolean("check_all", checkedAll);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(mContactsAdapter);
        getLoaderManager().initLoader(0, null, this);

        // A fresh screen starts with select-all checked. This runs before onActivityCreated
        // attaches the change listener, so neither setChecked call triggers toggleAll or the
        // animation.
        if (savedInstanceState == null)
            ((CheckBox) getView().findViewById(R.id.cb_select_all)).setChecked(true);
        else
            ((CheckBox) getView().findViewById(R.id.cb_select_all)).setChecked(savedInstanceState.getBoolean("check_all"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((CheckBox) getView().findViewById(R.id.cb_select_all)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // A change by the user animates the box, applies the new state to all contacts
                // through toggleAll, and recounts the title.
                animateCheckbox(buttonView);
                if (mContactsAdapter != null) {
                    mContactsAdapter.toggleAll(isChecked);
                }
                updateTitle();
            }
        });

        setupSearchBar();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final ContactCursor cursor = (ContactCursor) mContactsAdapter.getItem(position);

        // The adapter's selection changes first. The row's checkbox is then toggled only for
        // display, and the title shows the new count.
        String phone = cursor.getPhone();
        mContactsAdapter.toggle(phone);

        findCheckboxAndClick(v);
        updateTitle();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_invite_friends, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so Home counts as handled even when no parent activity is declared and
        // nothing happens.
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home: {
                if (NavUtils.getParentActivityName(getActivity()) != null)
                    NavUtils.navigateUpFromSameTask(getActivity());
            }
            break;
            case R.id.menu_item_invite_friends: {
                // Builds an sms: URI from the adapter's number list, with a prefilled invite body.
                // An empty list does nothing, and a device with no SMS app shows an alert instead
                // of crashing.
                String phoneList = mContactsAdapter.getInviteNumbersList();
                if (!TextUtils.isEmpty(phoneList)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneList, null));
                    intent.putExtra("sms_body", getString(R.string.join_1to1_and_chat_with_me));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Crouton.makeText(getActivity(), getString(R.string.error_no_sms_clients), Style.ALERT).show();
                    }
                }
            }
            break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // args is null for the full list, or carries "searchString" from the search field; the
        // protocol label goes along to the loader.
        return new ContactsLoader(getActivity(), Settings.SETTING_PROTOCOL_LABEL, args);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        ContactCursor cursor = (ContactCursor) data;
        mContactsAdapter.swapCursor(cursor);
        // The title count is refreshed after every load as well as after taps.
        updateTitle();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        mContactsAdapter.swapCursor(null);
    }

    private void findCheckboxAndClick(View v) {
        CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
        cb.toggle();
    }

    private void animateCheckbox(View v) {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.contact_selected);
        v.startAnimation(anim);
    }

    private void updateTitle() {
        // Expects the activity's action bar to have a custom view holding
        // R.id.title_invite_friends. The selected count fills the invite_friends format string.
        if (mContactsAdapter != null)
            ((TextView) getActivity().getActionBar().getCustomView().findViewById(R.id.title_invite_friends))
                    .setText(getString(R.string.invite_friends, mContactsAdapter.getSelectedCount()));
    }

    private void setupSearchBar() {
        EditText searchView = (EditText) getView().findViewById(R.id.contact_search);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A null s also passes TextUtils.isEmpty, so the non-short-circuit | cannot fail.
                // Empty text reloads the full list only when characters were removed. Deleting the
                // last "a" gives before = 1 and a restart with null args, while an empty field
                // with nothing removed does not query again.
                if ((s == null | TextUtils.isEmpty(s))) {
                    if (before != 0) {
                        getLoaderManager().restartLoader(0, null, ContactListFragment.this);
                    }
                } else {
                    // Each non-empty change restarts loader 0 with the current text, so every
                    // keystroke runs a new query.
                    Bundle args = new Bundle(1);
                    args.putString("searchString", s.toString());
                    getLoaderManager().restartLoader(0, args, ContactListFragment.this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                isSearchFocused = hasFocus;
            }
        });
        // back key only clears focus from the search field while it is focused
        searchView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Returning true consumes the key. The listener sees both the press and the
                // release of back, and both clear the focus.
                if (isSearchFocused && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    v.clearFocus();
                    handled = true;
                }
                return handled;
            }
        });
    }
}
