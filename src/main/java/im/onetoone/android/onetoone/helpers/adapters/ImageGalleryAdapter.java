/*
 * Pager adapter that makes one ImageFragment per row of an ImagesCursor. getItem and indexOf both
 * move the shared cursor, so its position after either call is wherever that call left it. The
 * page count is the cursor's row count.
 */
package im.onetoone.android.onetoone.helpers.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import im.onetoone.android.onetoone.fragments.ImageFragment;
import im.onetoone.android.onetoone.helpers.cursors.ImagesCursor;

public class ImageGalleryAdapter extends FragmentPagerAdapter {

    private ImagesCursor mCursor;

    public ImageGalleryAdapter(FragmentManager fm, ImagesCursor a_cursor) {
        super(fm);

        mCursor = a_cursor;
    }

    @Override
    public Fragment getItem(int position) {

        int currentPos = mCursor.getPosition();
        // A relative move to the requested row; for example, from position 2, page 5 calls
        // move(3).
        mCursor.move(position - currentPos);
        return ImageFragment.newInstance(mCursor.sourcePath());
    }

    @Override
    public int getCount() {

        return mCursor.getCount();
    }

    public int indexOf(long a_id) {

        // Counts rows from the first until the id matches and returns that row's index. With no
        // match the loop runs past the last row, so the result is getCount() - 1; an empty cursor
        // gives -1.
        int pos = -1;
        mCursor.moveToFirst();
        while (!mCursor.isAfterLast()) {

            pos++;
            long id = mCursor.getId();
            if (id == a_id)
                break;
            mCursor.moveToNext();
        }
        return pos;
    }
}
