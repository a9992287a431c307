/*
 * Shows one intro page: a title, a body text and a header image, all passed in through the
 * fragment's argument bundle by the static factory and read back when the view is built.
 * onCreateView reads the arguments without null checks, so the fragment must be created through
 * newInstance.
 */
package com.lorlevio.hisn_almuslim;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class IntroPageFragment extends Fragment {
    private static final String KEY_TITLE = "title";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_HEADER_ID = "header_id";

    /**
     * The three values go into the argument bundle, not fields, so they stay with the fragment
     * when the framework recreates it.
     */
    public static IntroPageFragment newInstance(String title, String content, int headerId) {
        IntroPageFragment fragment = new IntroPageFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_CONTENT, content);
        args.putInt(KEY_HEADER_ID, headerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro_page, container, false);
        TextView header = (TextView) rootView.findViewById(R.id.tv_header);
        TextView body = (TextView) rootView.findViewById(R.id.tv_content);
        ImageView image = (ImageView) rootView.findViewById(R.id.iv_header);

        header.setText(getArguments().getString(KEY_TITLE));
        body.setText(getArguments().getString(KEY_CONTENT));
        // headerId must be a drawable resource id; a bundle without that key yields 0 from getInt.
        image.setImageResource(getArguments().getInt(KEY_HEADER_ID));

        return rootView;
    }
}
