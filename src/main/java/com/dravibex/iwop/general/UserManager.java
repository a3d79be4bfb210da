/*
 * Keeps the signed-in user's profile, settings and a few string values in one lazily created
 * singleton, backed by the "account_info" SharedPreferences file. Plain strings go through
 * SPUtils, while the user and settings objects are serialized through SerializationSpUtils. The
 * constructor loads any stored user into memory, and getUser reloads it whenever the cached field
 * is null. Edits go through an Updater that changes the very object getUser returns, so the cached
 * user changes at once but is written to storage only when apply runs.
 */
package com.dravibex.iwop.general;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.models.UrlBean;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.utils.SPUtils;
import com.dravibex.iwop.utils.SerializationSpUtils;

import java.util.List;

import org.json.JSONArray;

/**
 * 数据以SharePreference持久化
 * 可通过该类便捷获取App里的一些变量.为防止出错和数据不一致性,建议用该类获取
 */
public class UserManager {

    private static final int LT = 1;

    private static UserManager mInstance;

    /**
     * Synchronized so that concurrent first callers cannot create two instances, each reading the
     * user from storage.
     */
    public static synchronized UserManager getInstance() {
        if (mInstance == null) {
            mInstance = new UserManager();
        }
        return mInstance;
    }

    private static final String SP_ACCOUNT_INFO = "account_info";
    private static final String SER_USER = "login_user";
    private static final String KEY_SETTING = "setting";
    //单独存储的上一个登录用户名,用于登录页面默认显示名称
    private static final String KEY_LAST_ACCOUNT = "last_account";
    private static final String KEY_BIND_ID = "bind_id";
    private SPUtils mSPUtils;

    public String getLastUsername() {
        return mSPUtils.getString(KEY_LAST_ACCOUNT, null);
    }

    public void saveLastUsername(String username) {
        mSPUtils.put(KEY_LAST_ACCOUNT, username);
    }

    public void saveBindId(String bindId) {
        mSPUtils.put(KEY_BIND_ID, bindId);
    }

    public void removeBindId() {
        mSPUtils.remove(KEY_BIND_ID);
    }

    public String getBindId() {
        return mSPUtils.getString(KEY_BIND_ID, null);
    }

    private static final String KEY_PUSH_ALIAS = "push_alias";

    public void saveAlias(String alias) {
        mSPUtils.put(KEY_PUSH_ALIAS, alias);
    }

    public void removeAlias(String alias) {
        mSPUtils.remove(KEY_PUSH_ALIAS);
    }

    public String getAlias() {
        return mSPUtils.getString(KEY_PUSH_ALIAS, null);
    }

    /**
     * 用户信息
     */
    private UserBean mUserBean;

    /**
     * 海螺地址信息
     */
    private UrlBean mUrlBean;

    private Updater mUpdater;

    //用户相关设置
    private UserSetting mSetting;

    /**
     * Private so that getInstance creates the only instance; building it already reads the stored
     * user once.
     */
    private UserManager() {
        mSPUtils = new SPUtils(ApplicationIWOP.getInstance(), SP_ACCOUNT_INFO);
        loadUser();
    }


    /**
     * 保存用户信息
     *
     * @param bean 用户信息实体
     */
    public void saveUser(UserBean bean) {
        if (mUserBean != null) {
            Logger.w("---devtag", "用户信息已经存在,虽然我帮你存上了,但你最好查查哪里除了问题.因为原则上来说我这里并不允许反复保存");
        }
        // The cache is set before the write, so memory holds the bean even when serialization
        // fails; updateInfo instead updates only on success.
        mUserBean = bean;
        if (SerializationSpUtils.serializationWithSP(bean, SER_USER)) {
            Logger.i(LT, "存储成功!");
        } else {
            Logger.i(LT, "存储失败");
        }
    }

    /**
     * 获取用户缓存信息
     *
     * @return 缓存对象
     */
    public UserBean getUser() {
        loadUser();
        // Never returns null; the empty fallback is not cached, so every later call tries storage
        // again.
        return mUserBean == null ? new UserBean() : mUserBean;
    }

    /**
     * 加载用户信息到内存中
     */
    private void loadUser() {
        // clearUser resets this field to null, which is what makes the next call read storage
        // again.
        if (mUserBean == null) {
            mUserBean = (UserBean) SerializationSpUtils.deserializationWithSP(ApplicationIWOP.getInstance(), SER_USER);
        }

    }

    /**
     * 清除用户信息
     */
    public void clearUser() {
        mUserBean = null;
        SerializationSpUtils.clear(SER_USER);
    }


    public UserSetting getSetting() {
        if (mSetting == null) {
            // Settings are stored under a second key alongside the user entry, not inside the
            // UserBean.
            mSetting = (UserSetting) SerializationSpUtils.deserializationWithSP(ApplicationIWOP.getInstance(),
                    SER_USER, KEY_SETTING);
        }
        // A default object created here is cached in memory but is only persisted once
        // updateSetting is called.
        if (mSetting == null) {
            mSetting = new UserSetting();
        }
        return mSetting;
    }


    public boolean updateSetting(UserSetting setting) {
        if (setting == null) {
            return false;
        } else if (SerializationSpUtils.serializationWithSP(setting, SER_USER, KEY_SETTING)) {
            mSetting = setting;
            return true;
        }
        return false;
    }

    /**
     * 只能修改用户的基本信息,其余信息不能随意更改
     */
    private boolean updateInfo(UserBean userBean) {
        // The cached field is replaced only if the write succeeds, and callers learn the outcome
        // only from the return value.
        if (SerializationSpUtils.serializationWithSP(userBean, SER_USER)) {
            mUserBean = userBean;
            return true;
        } else {
            return false;
        }
    }

    /**
     * 更新用户信息
     */
    public UserManager.Updater update() {
        // Only logs and still returns an Updater, which then works on the empty UserBean that
        // getUser supplies.
        if (mUserBean == null) {
            Logger.e("---devtag", "用户信息为空,不允许update");
        }
        return new Updater();
    }

    /**
     * 提供修改用户信息的方法.
     * 该类与用户信息同级,可以访问外部类的私有方法
     */
    public static class Updater {

        UserBean userBean;

        private Updater() {
            userBean = UserManager.getInstance().getUser();
            if (userBean == null) {
                userBean = new UserBean();
            }
        }

        public Updater phone(String phone) {
            // When a user is cached, this writes straight into the cached object, so readers see
            // the change before apply.
            userBean.mPhone = phone;
            return this;
        }

        public Updater tenantId(long tenantId) {
            userBean.mTenantId = tenantId;
            return this;
        }

        public Updater bindInfoList(List<UserBean.BindInfo> bindInfoList) {
            userBean.mBindInfoList = bindInfoList;
            return this;
        }

        public Updater bindInfoList(JSONArray bindInfoList) {
            userBean.setBindInfo(bindInfoList);
            return this;
        }

        public Updater removeBindInfo(String wxId) {
            userBean.removeBindInfo(wxId);
            return this;
        }

        public Updater headUrl(String headImgUrl) {
            userBean.mHeadImgUrl = headImgUrl;
            return this;
        }

        //要调用apply()之后才会写入本地
        public void apply() {
            // The boolean from updateInfo is dropped, so a failed write goes unreported here.
            UserManager.getInstance().updateInfo(userBean);
        }
    }
}
