/*
 * Base for fragments built from one layout: onCreateView inflates getLayoutResource, stores it in
 * mainView, then calls onInitView before returning it.
 */
package com.bririrex.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {
    View mainView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainView = inflater.inflate(getLayoutResource(),container,false);
        // mainView must be set before this call, because subclass code uses findViewById, which
        // searches mainView and fails while it is still null.
        onInitView(mainView);
        return mainView;
    }

    public View getMainView(){
        return mainView;
    }

    public View findViewById(int id){
        return getMainView().findViewById(id);
    }

    abstract int getLayoutResource();

    abstract void onInitView(View v);
}
