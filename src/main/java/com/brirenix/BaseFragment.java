package com.brirenix;

import android.app.Fragment;

/**
 * Fragments of this application should be derived from this class. A platform Fragment, because
 * BabyMainActivity finds its fragments through getFragmentManager().
 */
public abstract class BaseFragment extends Fragment {

}
