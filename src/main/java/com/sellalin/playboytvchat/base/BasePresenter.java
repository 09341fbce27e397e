package com.sellalin.playboytvchat.base;

/**
 * Base of the presenters: holds the view between construction and onDetach.
 */
public class BasePresenter<V> {

    protected V view;

    public BasePresenter(V view) {
        this.view = view;
    }

    public V getView() {
        return view;
    }

    /**
     * False once onDetach has run, so callbacks that arrive late leave the view alone.
     */
    public boolean isViewAttached() {
        return view != null;
    }

    public void onAttach() {
    }

    public void onDetach() {
        view = null;
    }

    public void onResume() {
    }

    public void onStop() {
    }
}
