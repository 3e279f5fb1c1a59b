/*
 * Pages through the images of one chat, one page per image. The arguments give the chat id and the
 * id of the image to open first. A single loader queries the chat's images, and each result
 * replaces the pager's adapter. The page shown is picked in this order: the page on screen during
 * a later load, then the page saved in state, then the index of the start image.
 */
package im.onetoone.android.onetoone.fragments;

import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import im.onetoone.android.R;
import im.onetoone.android.onetoone.helpers.adapters.ImageGalleryAdapter;
import im.onetoone.android.onetoone.helpers.cursors.ImagesCursor;
import im.onetoone.android.onetoone.helpers.loaders.ChatImagesLoader;

public class ImageGalleryFragment extends VisibleFragment implements LoaderManager.LoaderCallbacks {

	/**
	 * Argument and state keys: the chat to show, the image to open first, and the page saved
	 * across recreation.
	 */
	private static final String EXTRA_CHAT = "chatId";
	private static final String EXTRA_POSITION = "pos";
	private static final String EXTRA_PAGE = "page";
	private long mChatId;
	private long mPosition;
	private ViewPager mViewPager;
	private int mCurrentPage;

	public static ImageGalleryFragment newInstance(long chatId, long startPositionId) {
		Bundle args = new Bundle();
		args.putLong(EXTRA_CHAT, chatId);
		args.putLong(EXTRA_POSITION, startPositionId);
		ImageGalleryFragment result = new ImageGalleryFragment();
		result.setArguments(args);
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mChatId = args.getLong(EXTRA_CHAT);
		// -1 means no page is known yet; only then is the start image looked up in onLoadFinished.
		mCurrentPage = -1;
		if (savedInstanceState != null) {
			mCurrentPage = savedInstanceState.getInt(EXTRA_PAGE);
		}
		mPosition = args.getLong(EXTRA_POSITION, -1);
		// There is only one loader, so id 0 is used and no arguments are passed.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Needs the pager from onCreateView, so the current page is read only after the view
		// exists.
		outState.putInt(EXTRA_PAGE, mViewPager.getCurrentItem());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The pager is built in code, so it gets an id here; without one the pager's state is not
		// saved or restored.
		mViewPager = new ViewPager(getActivity());
		mViewPager.setId(R.id.galleryPager);
		return mViewPager;
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// The id and arguments are ignored; every load queries the images of the chat from the
		// arguments.
		return new ChatImagesLoader(getActivity(), mChatId);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// Child fragments are used because the page fragments live inside this fragment.
		FragmentManager fm = getChildFragmentManager();
		ImageGalleryAdapter adapter = new ImageGalleryAdapter(fm, (ImagesCursor) data);
		if (mViewPager.getAdapter() != null) {
			// a later load keeps the page that is shown
			mCurrentPage = mViewPager.getCurrentItem();
		}
		if (mCurrentPage == -1) {
			// On the first load with no saved page, the pager opens at the position of the start
			// image in the new cursor.
			mCurrentPage = adapter.indexOf(mPosition);
		}
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(mCurrentPage);
	}

	/**
	 * Each load builds its own adapter, so there is nothing to release here.
	 */
	@Override
	public void onLoaderReset(Loader loader) {

	}
}
