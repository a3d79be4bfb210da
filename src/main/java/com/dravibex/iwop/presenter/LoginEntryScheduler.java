/*
 * Builds encrypted login payloads. Each init method assembles a JSON object of login fields, and
 * the login variants add device and build info. getLoginDataEntry encrypts it: a random string
 * from StringUtils.randomString(40) supplies an AES key and IV, and the whole string is
 * RSA-encrypted with the embedded public key to form the salt. The AES-encrypted data, the salt
 * and a fixed version tag are packed into a JSON envelope and returned with the key, IV and salt
 * in a LoginDataEntryHolder.
 */
package com.dravibex.iwop.presenter;

import android.os.Build;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.BuildConfig;
import com.dravibex.iwop.handler.DataEntryHandler;
import com.dravibex.iwop.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginEntryScheduler {
    /**
     * Base64 public key that getLoginDataEntry uses to RSA-encrypt the random string.
     */
    private static final String LOCAL_PUBLIC_KEY_CRSSG = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAy5nZUlUjZ4WRLJSO0ZxjuhgwBlrTWHeV8Sy31KU6W7zIV66zR1PxqXmTi83a8GIlYBsmLgeyFsJZznUW1j3P9VDFBgB5n8fopmEPKhw0Gi/cU3Lm2BjjRmZk556VpDfvwUWUOqRjyNqLUu83a4oLqNtJycJ85ykEfanlQd/FCqTR5UCyuqxwGCU/lp0D8VSAUl2Qeem9NWVzLNEy3MBiA0NcLkSk6aIQ09Jx4mt6n5xSdBAx94ofnFcghd7irPt05kz6HvPRmXEUq+TRJxbp6O1XjSAUiXS1P7yAbzktwdIQF6Fdm9imwqQkzAOMY7L3volWD6G00na3b7/gASDgKQIDAQAB";
    private final DataEntryHandler mDataHandler = new DataEntryHandler();
    /**
     * Login type codes that choose the JSON field names in initLoginDataJson.
     */
    public static final int TYPE_PWD = 1;
    public static final int TYPE_VER = 2;
    public static final int TYPE_WX_CODE = 3;
    public static final int TYPE_GET_SMS = 4;
    public static final int TYPE_SSO = 5;
    public static final int TYPE_CRSSG_AUTH = 6;

    /**
     * 通过登录数据获取加密后的信息
     * @param loginData 登录数据
     * @return 加密后的信息对象
     */
    public LoginDataEntryHolder getLoginDataEntry(String loginData) {
        // Returns null when no random string is produced, and the string needs at least 36
        // characters for the IV slice. With 40 characters, 0–15 become the key and 20–35 the IV,
        // while 16–19 and 36–39 appear only inside the encrypted salt.
        String randomString = StringUtils.randomString(40);
        if (randomString == null) return null;
        String key = randomString.substring(0, 16);
        String iv = randomString.substring(20, 36);
        // base64Encode().noWrap().String() turns the cipher output into Base64 text without line
        // breaks.
        String salt = mDataHandler.RSAEncryptByPublicKey(randomString.getBytes(), LOCAL_PUBLIC_KEY_CRSSG)
                .base64Encode().noWrap().String();
        final String loginJson = encryptLoginData(loginData, salt, key, iv);
        return new LoginDataEntryHolder(key, iv, salt, loginJson);
    }

    private String encryptLoginData(String loginData, String salt, String key, String iv) {
        String data = mDataHandler.AESEncrypt(loginData, key, iv)
                .base64Encode().noWrap().String();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("data", data)
                    .put("salt", salt)
                    .put("version", "ver2018");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Android's JSONObject escapes '/' as '\/'; the replace undoes this so the Base64 '/'
        // characters in data and salt appear unescaped. On a JSONException the fields added so far
        // are kept.
        return jsonObject.toString().replace("\\/", "/");
    }

    public LoginDataEntryHolder initSMSDataJson(String phone) {
        // Unlike the login variants, the SMS request carries no device or version block.
        JSONObject loginJb = new JSONObject();
        try {
            loginJb.put("phone", phone)
                    .put("type", "SMS_IDENTITY_LOGIN_CODE");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getLoginDataEntry(loginJb.toString());
    }

    public LoginDataEntryHolder initLoginDataJson(String first, String sec, int type, String deviceToken){
        JSONObject loginJb = new JSONObject();
        String key1, key2;
        // Each type picks a pair of field names for first and sec; for example, TYPE_PWD gives
        // {"username":first,"password":sec}. Unlisted types, including TYPE_GET_SMS, fall back to
        // phone/code.
        switch (type) {
            case LoginEntryScheduler.TYPE_CRSSG_AUTH:
                key1 = "code";
                key2 = "from";
                break;
            case LoginEntryScheduler.TYPE_PWD:
                key1 = "username";
                key2 = "password";
                break;
            case LoginEntryScheduler.TYPE_VER:
                key1 = "phone";
                key2 = "code";
                break;
            case LoginEntryScheduler.TYPE_WX_CODE:
                key1 = "state";
                key2 = "code";
                break;
            case LoginEntryScheduler.TYPE_SSO:
                key1 = "ticket";
                key2 = "from";
                break;
            default:
                key1 = "phone";
                key2 = "code";
                break;
        }
        try {
            // Android's JSONObject.put removes the key when the value is null, so a null first or
            // sec leaves that field out.
            loginJb.put(key1, first).put(key2, sec);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        wrapLoginDataWithDeviceInfo(loginJb, deviceToken);
        Logger.i(1, "loginJb keys:" + loginJb.names());
        return getLoginDataEntry(loginJb.toString());
    }

    public LoginDataEntryHolder initLoginDataJsonWxAuth(String wxData, String deviceToken) {
        JSONObject loginJb = new JSONObject();
        // brand is only logged here; wrapLoginDataWithDeviceInfo computes it again for the device
        // block.
        String brand = Build.BRAND + "-" + Build.MODEL;
        Logger.i(1, "brand:" + brand);

        try {
            // wxData must be a JSON object string. If parsing fails, the empty object created
            // above is kept, so the payload holds only the device and version fields.
            loginJb = new JSONObject(wxData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        wrapLoginDataWithDeviceInfo(loginJb, deviceToken);
        Logger.i(1, "loginJb keys:" + loginJb.names());
        return getLoginDataEntry(loginJb.toString());
    }

    private void wrapLoginDataWithDeviceInfo(JSONObject loginJb, String deviceToken) {
        // Both callers pass a non-null object. A null argument would only be replaced locally, and
        // the added fields would never reach the caller.
        if (loginJb == null) loginJb = new JSONObject();

        JSONObject deviceJb = new JSONObject();
        String brand = Build.BRAND + "-" + Build.MODEL;
        Logger.i(1, "brand:" + brand);

        try {
            // deviceToken fills both deviceId and pushId, and model is the brand and model joined
            // by a hyphen.
            deviceJb.put("tag", "android")
                    .put("product", BuildConfig.PRODUCT)
                    .put("model", brand)
                    .put("deviceId", deviceToken)
                    .put("pushId", deviceToken)
                    .put("description", "");
            loginJb.put("device", deviceJb);
            loginJb.put("versionNumber", BuildConfig.VERSION_NUMBER);
            loginJb.put("appVersion", BuildConfig.VERSION_NAME);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the AES key and IV that produced loginEntryData, together with the salt and the
     * envelope.
     */
    public class LoginDataEntryHolder {
        public final String key;
        public final String iv;
        public final String salt;
        public final String loginEntryData;

        public LoginDataEntryHolder(String key, String iv, String salt, String loginEntryData) {
            this.key = key;
            this.iv = iv;
            this.salt = salt;
            this.loginEntryData = loginEntryData;
        }
    }
}
