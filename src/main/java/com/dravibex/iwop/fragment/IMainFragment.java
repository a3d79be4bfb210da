/*
 * Declares one callback, onReLogin, taking a message and a force flag.
 */
package com.dravibex.iwop.fragment;

public interface IMainFragment {

    void onReLogin(String msg, boolean force);

}
