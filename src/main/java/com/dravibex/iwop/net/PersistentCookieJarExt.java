package com.dravibex.iwop.net;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.CookieCache;
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor;

/**
 * The app's cookie jar, shared by Retrofit and OkHttpUtils.
 */
public class PersistentCookieJarExt extends PersistentCookieJar {

    public PersistentCookieJarExt(CookieCache cache, CookiePersistor persistor) {
        super(cache, persistor);
    }
}
