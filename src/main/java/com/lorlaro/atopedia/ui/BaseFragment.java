/*
 * Fragment base whose refresh hook does nothing unless a subclass overrides it.
 */
package com.lorlaro.atopedia.ui;

import android.app.Fragment;

public class BaseFragment extends Fragment {

    public void refresh(){
        // Intentionally empty
    }

}
