/*
 * Shows the fragment_result layout; newInstance builds it without arguments.
 */
package com.company.didi.ui

import androidx.fragment.app.Fragment
import com.company.didi.R

class ResultFragment : Fragment(R.layout.fragment_result) {

    companion object {
        fun newInstance() = ResultFragment()
    }
}
