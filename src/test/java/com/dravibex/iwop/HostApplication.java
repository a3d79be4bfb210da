package com.dravibex.iwop;

/**
 * The app's own Application as Robolectric runs it, with Retrofit answering on the main thread as
 * on a device. Robolectric ends every test with
 * onTerminate, which a device never calls; the app unregisters its network receiver there,
 * which only MainActivity registers, so a run that never reached MainActivity ends quietly.
 */
public class HostApplication extends ApplicationIWOP {
    static {
        // Retrofit picks its platform once, from the VM's name: on a device ("Dalvik") it answers
        // on the main thread, as the app's callbacks expect; on the JVM it would answer on OkHttp's
        // threads. So it is made to find the device's platform; OkHttp's own stays the JVM's.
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
