// Stands in for OkGo's com.lzy.okgo.cookie.store.SPCookieStore: cookies kept in SharedPreferences, one string set per host.
package com.lzy.okgo.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SPCookieStore {
    private final SharedPreferences prefs;

    public SPCookieStore(Context context) {
        prefs = context.getSharedPreferences("okgo_cookie", Context.MODE_PRIVATE);
    }

    public synchronized void saveCookie(HttpUrl url, List<Cookie> cookies) {
        HttpUrl hostUrl = hostUrl(url.host());
        List<Cookie> kept = new ArrayList<>();
        for (String s : prefs.getStringSet(url.host(), new HashSet<>())) {
            Cookie c = Cookie.parse(hostUrl, s);
            if (c != null) kept.add(c);
        }
        for (Cookie c : cookies) {
            for (int i = kept.size() - 1; i >= 0; i--) {
                Cookie old = kept.get(i);
                if (old.name().equals(c.name()) && old.domain().equals(c.domain()) && old.path().equals(c.path())) kept.remove(i);
            }
            kept.add(c);
        }
        Set<String> out = new HashSet<>();
        long now = System.currentTimeMillis();
        for (Cookie c : kept) if (c.expiresAt() > now) out.add(c.toString());
        prefs.edit().putStringSet(url.host(), out).apply();
    }

    /**
     * Returns cookies of every stored host that match the URL; OkGo's store returns just those
     * saved under the URL's own host.
     */
    public synchronized List<Cookie> loadCookie(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (!(e.getValue() instanceof Set)) continue;
            HttpUrl hostUrl = hostUrl(e.getKey());
            for (Object s : (Set<?>) e.getValue()) {
                Cookie c = Cookie.parse(hostUrl, (String) s);
                if (c != null && c.expiresAt() > now && c.matches(url)) result.add(c);
            }
        }
        return result;
    }

    private static HttpUrl hostUrl(String host) {
        return new HttpUrl.Builder().scheme("http").host(host).build();
    }
}
