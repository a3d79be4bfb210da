/*
 * Builds JSON request bodies for server calls through a fluent JSONBodyCreator obtained from
 * create(). Each put method adds one key to an internal JSONObject and returns the same creator.
 * The finished object is read as an OkHttp RequestBody, the JSONObject itself, a wrapped object or
 * a string. A JSONException in a put is logged and swallowed, so that key is simply missing and
 * the chain continues. Putting the same name twice replaces the earlier value.
 */
package com.dravibex.iwop.net;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.general.JSONAble;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述： 服务器接口数据请求相关的工具函数
 */
public class ResHelper {

    public static JSONBodyCreator create() {
        return new JSONBodyCreator();
    }

    public static class JSONBodyCreator {
        /**
         * All the terminal methods read this one object, so keys added after a call still show up
         * in the next requestBody or JsonStr.
         */
        JSONObject internalJSON;

        JSONBodyCreator() {
            internalJSON = new JSONObject();
        }

        /**
         * With org.json, a null value removes any existing mapping for name instead of storing
         * null.
         */
        public JSONBodyCreator put(String name, String value) {
            try {
                internalJSON.put(name, value);
            } catch (JSONException e) {
                Logger.w(1, "创建JSON时出现错误");
                e.printStackTrace();
            }
            return this;
        }

        public JSONBodyCreator put(String name, int value) {
            try {
                internalJSON.put(name, value);
            } catch (JSONException e) {
                Logger.w(1, "创建JSON时出现错误");
                e.printStackTrace();
            }
            return this;
        }

        /**
         * org.json rejects NaN and infinite values with a JSONException. That exception is caught
         * here, so such a value just leaves the key out.
         */
        public JSONBodyCreator put(String name, double value) {
            try {
                internalJSON.put(name, value);
            } catch (JSONException e) {
                Logger.w(1, "创建JSON时出现错误");
                e.printStackTrace();
            }
            return this;
        }

        public JSONBodyCreator put(String name, float value) {
            // The float is widened first, so 0.1f appears in the output as 0.10000000149011612.
            return put(name, (double) value);
        }

        public JSONBodyCreator put(String name, long value) {
            try {
                internalJSON.put(name, value);
            } catch (JSONException e) {
                Logger.w(1, "创建JSON时出现错误");
                e.printStackTrace();
            }
            return this;
        }

        public JSONBodyCreator put(String name, boolean value) {
            try {
                internalJSON.put(name, value);
            } catch (JSONException e) {
                Logger.w(1, "创建JSON时出现错误");
                e.printStackTrace();
            }
            return this;
        }

        public JSONBodyCreator put(String name, JSONObject value) {
            try {
                internalJSON.put(name, value);
            } catch (JSONException e) {
                Logger.w(1, "创建JSON时出现错误");
                e.printStackTrace();
            }
            return this;
        }

        public JSONBodyCreator put(String name, JSONArray value) {
            try {
                internalJSON.put(name, value);
            } catch (JSONException e) {
                Logger.w(1, "创建JSON时出现错误");
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Produces {name: {subNodeName: value}}. It replaces any existing value under name instead
         * of merging into it; for example, putSubNode("a", "b", 1) gives "a":{"b":1}.
         */
        public JSONBodyCreator putSubNode(String name, String subNodeName, Object value) {

            try {
                JSONObject subNodeJSON = new JSONObject();
                subNodeJSON.put(subNodeName, value);
                internalJSON.put(name, subNodeJSON);
            } catch (JSONException e) {
                Logger.w(1, "创建JSON时出现错误");
                e.printStackTrace();
            }
            return this;
        }

        /**
         * The callback fills a fresh array, and the array is attached only after map returns.
         * mapperTask must not be null.
         */
        public JSONBodyCreator putJSONArrayMapper(String name, ResPutMapperTask mapperTask) {
            try {
                JSONArray jsonArray = new JSONArray();
                mapperTask.map(jsonArray);
                internalJSON.put(name, jsonArray);
            } catch (JSONException e) {
                Logger.w(1, "创建JSON时出现错误");
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Parses jsonValue as text. A leading "[" takes the array route and anything else is
         * parsed as an object, so " [1]" with a leading space fails. A parse failure prints the
         * stack trace without the warning log, and the key is not added. jsonValue must not be
         * null.
         */
        public JSONBodyCreator putJSON(String name, String jsonValue) {

            try {
                JSONArray array;
                if (jsonValue.startsWith("[")) {
                    array = new JSONArray(jsonValue);
                    internalJSON.put(name, array);
                    return this;
                }
                JSONObject js = new JSONObject(jsonValue);

                internalJSON.put(name, js);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return this;
        }

        /**
         * Only JSONAble elements are added and anything else is skipped, so [bean, "x", bean]
         * yields a two-element array. list must not be null.
         */
        public JSONBodyCreator putList(String name, List<?> list) {

            JSONArray jsonArray = new JSONArray();

            for (Object o : list) {
                if (o instanceof JSONAble) {
                    JSONObject beanJo = ((JSONAble) o).toJSONObject();
                    jsonArray.put(beanJo);
                }
            }

            try {
                internalJSON.put(name, jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public JSONBodyCreator putJSONObjectArray(String name, JSONObject... list) {
            JSONArray jsonArray = new JSONArray();
            for (JSONObject val : list) {

                jsonArray.put(val);
            }
            try {
                internalJSON.put(name, jsonArray);
            } catch (JSONException e) {
                Logger.w(1, "创建JSON时出现错误");
                e.printStackTrace();
            }
            return this;
        }

        public JSONBodyCreator putStringArray(String name, String... list) {
            JSONArray jsonArray = new JSONArray();
            for (String val : list) {

                jsonArray.put(val);
            }
            try {
                internalJSON.put(name, jsonArray);
            } catch (JSONException e) {
                Logger.w(1, "创建JSON时出现错误");
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Same as the varargs form, for callers that already hold a List.
         */
        public JSONBodyCreator putStringArray(String name, List<String> list) {
            JSONArray jsonArray = new JSONArray();
            for (String val : list) {

                jsonArray.put(val);
            }
            try {
                internalJSON.put(name, jsonArray);
            } catch (JSONException e) {
                Logger.w(1, "创建JSON时出现错误");
                e.printStackTrace();
            }
            return this;
        }

        public RequestBody requestBody() {
            // The body is serialized when this is called, so later puts do not change a body that
            // already exists.
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), internalJSON.toString());
        }

        public JSONObject JSON() {
            return internalJSON;
        }

        /**
         * For example, with keys id and name, wrapJSON("body") gives {"body":{"id":..,"name":..}}.
         */
        public JSONObject wrapJSON(String name) {
            JSONObject wrapper = new JSONObject();
            try {
                wrapper.put(name, internalJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return wrapper;
        }

        public String JsonStr() {
            return internalJSON.toString();
        }
    }


    /**
     * Appends the elements that putJSONArrayMapper then stores under its name.
     */
    public interface ResPutMapperTask {
        void map(JSONArray array);
    }

}
