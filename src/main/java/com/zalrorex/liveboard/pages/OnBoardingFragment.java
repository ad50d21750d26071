/*
 * Shows one onboarding page: a title, a description and a Lottie animation, all passed in through
 * the fragment's argument bundle. newInstance stores the three strings, and onCreateView reads
 * them back into the inflated views. animateContent and hideContent then start or stop the
 * animation on demand, and they do nothing until the view has been created.
 */
package com.zalrorex.liveboard.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.zalrorex.liveboard.R;

public class OnBoardingFragment extends Fragment {

    private static final String ARG_TITLE = "arg.title";
    private static final String ARG_DESC = "arg.desc";

    private static final String ARG_ANIMATION_FILE_NAME = "arg.animation_file_name";

    private TextView mTitle;
    private TextView mDesc;

    private LottieAnimationView mContentImage;

    public OnBoardingFragment() {
    }

    /**
     * Values go into the arguments bundle rather than fields because the framework rebuilds
     * fragments through the empty constructor and only restores their arguments.
     */
    public static OnBoardingFragment newInstance(String title, String description,
                                                 String lottieAnimationFileName) {
        OnBoardingFragment fragment = new OnBoardingFragment();

        Bundle args = new Bundle();

        args.putString(ARG_TITLE, title);
        args.putString(ARG_DESC, description);
        args.putString(ARG_ANIMATION_FILE_NAME, lottieAnimationFileName);

        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_on_boarding, null);

        Bundle args = getArguments();

        mTitle = view.findViewById(R.id.title);
        mDesc = view.findViewById(R.id.desc);

        mContentImage = view.findViewById(R.id.content_image);

        // Assumes the fragment came from newInstance; otherwise getArguments returns null and
        // these calls throw.
        mTitle.setText(args.getString(ARG_TITLE));
        mDesc.setText(args.getString(ARG_DESC));
        mContentImage.setAnimation(args.getString(ARG_ANIMATION_FILE_NAME));

        return view;
    }

    public void animateContent() {
        // The view is null before onCreateView has run, so a call made that early is silently
        // ignored.
        if (mContentImage != null) {
            mContentImage.setVisibility(View.VISIBLE);
            mContentImage.playAnimation();
        }
    }

    public void hideContent() {
        if (mContentImage != null) {
            // The animation is cancelled before it is hidden so it does not keep running while
            // invisible; INVISIBLE still keeps its layout space.
            mContentImage.cancelAnimation();
            mContentImage.setVisibility(View.INVISIBLE);
        }
    }
}
