/*
 * An empty support Fragment with no view or logic of its own.
 */
package com.calvilio.fragment;

import android.support.v4.app.Fragment;

public class BlankFragment extends Fragment {
}
