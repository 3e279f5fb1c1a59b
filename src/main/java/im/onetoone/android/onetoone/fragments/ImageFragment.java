/*
 * Shows one image as a full page, loaded by Picasso from the source string kept in the fragment's
 * arguments.
 */
package im.onetoone.android.onetoone.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import im.onetoone.android.R;

/**
 * One gallery page: the photo at a link or a local path.
 */
public class ImageFragment extends Fragment {
    private static final String ARG_SOURCE = "source";

    public static ImageFragment newInstance(String sourcePath) {
        Bundle args = new Bundle();
        // Arguments are saved and restored with the fragment, so the source survives recreation; a
        // field set here would not.
        args.putString(ARG_SOURCE, sourcePath);
        ImageFragment fragment = new ImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        // Picasso loads off the main thread and sets the image view when the load finishes.
        Picasso.with(getActivity()).load(getArguments().getString(ARG_SOURCE))
                .into((ImageView) view.findViewById(R.id.image));
        return view;
    }
}
