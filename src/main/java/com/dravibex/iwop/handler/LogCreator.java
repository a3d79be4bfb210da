/*
 * Builds LogHolder records that carry a level, a tag and a text body, and persists them through
 * LogManager when save is called. The static helpers join their strings with dashes, tag the
 * holder from TYPE and preset level I. The chainable setters then let callers change the level
 * before saving.
 */
package com.dravibex.iwop.handler;

public class LogCreator {

    public static LogHolder net(String method, int code, String result, String url) {
        return log(TYPE.request, method, String.valueOf(code), result, url);
    }

    /**
     * Each value is followed by a dash, so the body keeps a trailing dash: net("GET", 404, "ok",
     * "u") yields "GET-404-ok-u-" tagged "request". No values give an empty body, and a null value
     * appears as "null".
     */
    public static LogHolder log(TYPE type, String... datas) {
        StringBuilder sb = new StringBuilder();
        for (String param : datas) {
            sb.append(param).append("-");
        }
        return new LogHolder(sb.toString()).tag(type).I();
    }

    public static LogHolder log(String... datas) {
        StringBuilder sb = new StringBuilder();
        for (String param : datas) {
            sb.append(param).append("-");
        }
        return new LogHolder(sb.toString()).tag(TYPE.normal).I();
    }

    public enum TYPE {
        normal, page_invoke, request, invoke_request, upload, app_check,sso;
    }

    /**
     * After the one-argument constructor, level stays null until D, I, W or E is called;
     * LogManager.log then fills in I.
     */
    public static class LogHolder {
        public String level;
        public String tag;
        public String content;


        public LogHolder(String content) {
            this.content = content;
        }

        public LogHolder(String level, String tag, String content) {
            this.level = level;
            this.tag = tag;
            this.content = content;
        }

        public LogHolder D() {
            level = LogManager.D;
            return this;
        }

        public LogHolder I() {
            level = LogManager.I;
            return this;
        }

        public LogHolder W() {
            level = LogManager.W;
            return this;
        }

        public LogHolder E() {
            level = LogManager.E;
            return this;
        }

        public LogHolder tag(TYPE type) {
            tag = type.toString();
            return this;
        }

        public void save() {
            LogManager.getInstance().log(this);
        }

        @Override
        public String toString() {
            return "LogHolder{" +
                    "level='" + level + '\'' +
                    ", tag='" + tag + '\'' +
                    ", content='" + content + '\'' +
                    '}';
        }
    }
}
