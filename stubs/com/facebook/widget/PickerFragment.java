// Stand-in for the Facebook Android SDK 3's PickerFragment: the listeners a picker reports to.
package com.facebook.widget;

import android.support.v4.app.Fragment;

import com.facebook.FacebookException;

/**
 * Only stores the three listeners for subclasses to call; nothing here calls them, and loading is
 * left to subclasses.
 */
public abstract class PickerFragment<T> extends Fragment {

    public interface OnSelectionChangedListener {
        void onSelectionChanged(PickerFragment<?> fragment);
    }

    public interface OnErrorListener {
        void onError(PickerFragment<?> fragment, FacebookException error);
    }

    public interface OnDoneButtonClickedListener {
        void onDoneButtonClicked(PickerFragment<?> fragment);
    }

    protected OnSelectionChangedListener onSelectionChangedListener;
    protected OnErrorListener onErrorListener;
    protected OnDoneButtonClickedListener onDoneButtonClickedListener;

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        onSelectionChangedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnDoneButtonClickedListener(OnDoneButtonClickedListener listener) {
        onDoneButtonClickedListener = listener;
    }

    public abstract void loadData(boolean forceReload);
}
