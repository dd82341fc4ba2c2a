/*
 * Base fragment that caches its host as ActivityBase when onCreate runs, and records in fields
 * that subclasses can read both the last visibility hint and whether onCreate has happened.
 */
package com.welrerio.wifi;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    BaseFragment self = BaseFragment.this;
    protected ActivityBase activity = null;
    protected boolean created = false;
    protected boolean userVisible = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        userVisible = isVisibleToUser;

        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityBase) getActivity();

        created = true;
    }

    /**
     * Casts the host to ActivityTabBase on every call; a host of another type throws
     * ClassCastException.
     */
    public ActivityTabBase getTabActivity()
    {
        return (ActivityTabBase)getActivity();
    }
}
