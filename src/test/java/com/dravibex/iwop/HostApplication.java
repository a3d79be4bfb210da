package com.dravibex.iwop;

import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.LogManager;
import com.dravibex.iwop.handler.PageTaskHandler;
import com.dravibex.iwop.handler.UploadTaskContainer;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.presenter.HandShakeHandler;

import android.support.v4.content.FileProvider;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * The app's own Application as Robolectric runs it, with Retrofit answering on the main thread as
 * on a device. Robolectric ends every test with
 * onTerminate, which a device never calls; the app unregisters its network receiver there,
 * which only MainActivity registers, so a run that never reached MainActivity ends quietly.
 */
public class HostApplication extends ApplicationIWOP {
    /** The app's process-wide singletons, which a device builds anew in each process. */
    private static final Class<?>[] SINGLETONS = {AppSettingManager.class, RetrofitManager.class, UserManager.class,
            HandShakeHandler.class, UploadTaskContainer.class, PageTaskHandler.class, LogManager.class, EventBus.class};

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

    /**
     * Robolectric makes a new Application for each test in the same JVM; the singletons of the test
     * before are dropped first, as a new process would start without them.
     */
    @Override
    public void onCreate() {
        for (Class<?> c : SINGLETONS) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    try {
                        f.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        // the support library's FileProvider keeps the folders of the first app it served
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        super.onCreate();
        CommonDefine.INSTANCE.setIS_DEBUG(false); // a new process starts out of debug mode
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
