package com.dravibex.iwop.handler;

/**
 * Host of the "Me" fragment.
 */
public interface MyFragmentListener {
    void onChooseAvatar();

    void onAvatarUpdate(String url);
}
