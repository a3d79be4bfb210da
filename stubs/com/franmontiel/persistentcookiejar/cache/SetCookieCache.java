// Stand-in for PersistentCookieJar's SetCookieCache: one cookie per name, domain and path, newest wins.
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache implements CookieCache {
    private final Map<String, Cookie> mCookies = new LinkedHashMap<>();

    @Override
    public void addAll(Collection<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            // Key omits secure and host-only, which the library's cookie identity also compares.
            String key = cookie.name() + "|" + cookie.domain() + "|" + cookie.path();
            mCookies.remove(key);
            mCookies.put(key, cookie);
        }
    }

    @Override
    public void clear() {
        mCookies.clear();
    }

    @Override
    public Iterator<Cookie> iterator() {
        return mCookies.values().iterator();
    }
}
