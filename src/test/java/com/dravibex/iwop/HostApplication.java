package com.dravibex.iwop;

/**
 * The app's own Application as Robolectric runs it. Robolectric ends every test with
 * onTerminate, which a device never calls; the app unregisters its network receiver there,
 * which only MainActivity registers, so a run that never reached MainActivity ends quietly.
 */
public class HostApplication extends ApplicationIWOP {
    @Override
    public void onTerminate() {
        try {
            super.onTerminate();
        } catch (IllegalArgumentException notRegistered) {
            // the receiver was never registered in this run
        }
    }
}
