// Stand-in for a ShareSDK platform: showUser answers (on the main thread) the user set in system properties sharesdk.<name>.id/.name, onError without an id.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.mob.MobSDK;

import java.util.HashMap;
import java.util.Locale;

public abstract class Platform {
    public static final int ACTION_USER_INFOR = 8;

    private PlatformActionListener mListener;

    public abstract String getName();

    protected abstract String getClientPackage();

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    public PlatformActionListener getPlatformActionListener() {
        return mListener;
    }

    public boolean isClientValid() {
        Context context = MobSDK.getContext();
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(getClientPackage(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void showUser(String account) {
        new Handler(Looper.getMainLooper()).post(() -> {
            PlatformActionListener listener = mListener;
            if (listener == null) {
                return;
            }
            String key = "sharesdk." + getName().toLowerCase(Locale.ROOT);
            String id = System.getProperty(key + ".id");
            if (id == null || id.isEmpty()) {
                listener.onError(this, ACTION_USER_INFOR, new Throwable("no user signed in to " + getName()));
                return;
            }
            HashMap<String, Object> user = new HashMap<>();
            user.put("openid", id);
            // In this stub the union id repeats the open id, whereas WeChat gives a separate union
            // id for the same user.
            user.put("unionid", id);
            user.put("nickname", System.getProperty(key + ".name", id));
            listener.onComplete(this, ACTION_USER_INFOR, user);
        });
    }

    /** The stand-in keeps no authorization: each showUser asks the signed-in user again. */
    public void removeAccount(boolean removeCookie) {
    }
}
