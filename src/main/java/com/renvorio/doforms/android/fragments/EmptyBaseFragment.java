/*
 * Base fragment that passes -1 to SignupBaseFragment and returns false from onBackPressed.
 */
package com.renvorio.doforms.android.fragments;

public class EmptyBaseFragment extends SignupBaseFragment{
    public EmptyBaseFragment() {
        super(-1);
    }

    public boolean onBackPressed() {
        return false;
    }
}
