package com.zalrorex.liveboard.pages.fragments

import androidx.fragment.app.Fragment

/**
 * Has no layout and does not override onCreateView, so it shows no content.
 */
class EmptyFragment : Fragment() {

    companion object {

        /**
         * Initializes a new instance of [EmptyFragment].
         */
        fun newInstance() = EmptyFragment()

    }

}
