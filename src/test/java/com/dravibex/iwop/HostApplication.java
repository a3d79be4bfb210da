package com.dravibex.iwop;

/**
 * The app's own Application as Robolectric runs it. On a device Retrofit answers enqueued calls
 * on the main thread; it picks that platform only on a Dalvik VM, so the host lets Retrofit see
 * one while it chooses, before the app makes any call. Robolectric ends every test with
 * onTerminate, which a device never calls; the app unregisters its network receiver there,
 * which only MainActivity registers, so a run that never reached MainActivity ends quietly.
 */
public class HostApplication extends ApplicationIWOP {
    static {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    @Override
    public void onTerminate() {
        try {
            super.onTerminate();
        } catch (IllegalArgumentException notRegistered) {
            // the receiver was never registered in this run
        }
    }
}
