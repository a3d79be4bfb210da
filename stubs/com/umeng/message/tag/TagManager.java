// Stand-in for the Umeng tag manager: tags kept in memory and answered through the callbacks.
package com.umeng.message.tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TagManager {
    private final Set<String> mTags = new LinkedHashSet<>();

    public interface TCallBack {
        void onMessage(boolean isSuccess, Result result);
    }

    public interface TagListCallBack {
        void onMessage(boolean isSuccess, List<String> result);
    }

    public static class Result {
        public final String status;
        public final List<String> tags;

        Result(String status, List<String> tags) {
            this.status = status;
            this.tags = tags;
        }

        @Override
        public String toString() {
            return "status:" + status + ",tags:" + tags;
        }
    }

    public void addTags(TCallBack callBack, String... tags) {
        List<String> list;
        synchronized (mTags) {
            mTags.addAll(Arrays.asList(tags));
            list = new ArrayList<>(mTags);
        }
        callBack.onMessage(true, new Result("ok", list));
    }

    public void deleteTags(TCallBack callBack, String... tags) {
        List<String> list;
        synchronized (mTags) {
            mTags.removeAll(Arrays.asList(tags));
            list = new ArrayList<>(mTags);
        }
        callBack.onMessage(true, new Result("ok", list));
    }

    public void getTags(TagListCallBack callBack) {
        List<String> list;
        synchronized (mTags) {
            list = new ArrayList<>(mTags);
        }
        callBack.onMessage(true, list);
    }
}
