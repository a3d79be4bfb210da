// Stand-in for the MobSDK privacy policy text.
package com.mob.commons.dialog;

public class PolicyInfo {
    public final String title;
    public final String content;

    public PolicyInfo(String title, String content) {
        this.title = title;
        this.content = content;
    }
}
