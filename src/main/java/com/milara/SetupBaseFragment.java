package com.milara;

import android.app.Fragment;

// Common base of the PIN setup step fragments.
public abstract class SetupBaseFragment extends Fragment {
}
