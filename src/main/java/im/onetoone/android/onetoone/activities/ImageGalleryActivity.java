/*
 * Hosts the photo pager for one chat.
 */
package im.onetoone.android.onetoone.activities;

import android.app.Fragment;

import im.onetoone.android.onetoone.fragments.ImageGalleryFragment;

/**
 * Pages through the photos of the chat in "chatId", opening at the photo in "pos".
 */
public class ImageGalleryActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        // Missing extras become -1 and are passed to the fragment unchanged.
        return ImageGalleryFragment.newInstance(getIntent().getLongExtra("chatId", -1),
                getIntent().getLongExtra("pos", -1));
    }
}
