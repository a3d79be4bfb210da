/*
 * Holds five string settings for a title page, filled either from a JSON object or from fixed
 * defaults via init, then merged with another instance through overrideBy and written back under
 * the same JSON keys. An empty string means "not set": the JSON constructor stores empty for
 * missing keys, and overrideParam and setBgColor skip empty values. After the no-arg constructor
 * the lateinit fields are unset, so init must run before overrideBy, toString or toJSONObject
 * reads them, or Kotlin throws UninitializedPropertyAccessException.
 */
package com.dravibex.iwop.widget

import android.graphics.Color
import com.dravibex.iwop.general.JSONAble
import org.json.JSONException
import org.json.JSONObject

class TitlePageConfig : JSONAble {
    lateinit var mTitle: String

    lateinit var mStyle: String

    lateinit var mBackgroundColor: String

    lateinit var mForegroundColor: String

    lateinit var mButtonStyle: String

    constructor()

    constructor(jsonObject: JSONObject) {
        mTitle = jsonObject.optString("title")
        mStyle = jsonObject.optString("style")
        mBackgroundColor = jsonObject.optString("backgroundColor")
        // A bare hex value gets the prefix, e.g. "ff0000" becomes "#ff0000"; a missing one stays empty.
        if (mBackgroundColor.isNotEmpty() && !mBackgroundColor.startsWith("#")) {
            mBackgroundColor = "#$mBackgroundColor"
        }
        mForegroundColor = jsonObject.optString("foregroundColor")
        mButtonStyle = jsonObject.optString("buttonStyle")
    }

    /**
     * Sets the baseline values, which a later overrideBy replaces only where the incoming config
     * has non-empty strings.
     */
    fun init() {
        mTitle = ""
        mStyle = "default"
        mBackgroundColor = "#ffffff"
        mForegroundColor = "black"
        mButtonStyle = "default"
    }

    /**
     * Copies only the non-empty values of newConfig onto this one (a background color only when it
     * parses), and rewrites newConfig's background color in place to carry the "#".
     */
    fun overrideBy(newConfig: TitlePageConfig) {
        if (newConfig.mBackgroundColor.isNotEmpty() && !newConfig.mBackgroundColor.startsWith("#")) {
            newConfig.mBackgroundColor = "#${newConfig.mBackgroundColor}"
        }

        this.mTitle = this.overrideParam(this.mTitle, newConfig.mTitle)
        this.mStyle = this.overrideParam(this.mStyle, newConfig.mStyle)
        this.setBgColor(newConfig.mBackgroundColor)
        this.mForegroundColor =
            this.overrideParam(this.mForegroundColor, newConfig.mForegroundColor)
        this.mButtonStyle = this.overrideParam(this.mButtonStyle, newConfig.mButtonStyle)
    }

    /**
     * An empty param keeps the original, e.g. ("default", "") gives "default" and ("default",
     * "dark") gives "dark".
     */
    fun overrideParam(originalParam: String, param: String): String {
        return if (param.isEmpty()) originalParam else param
    }

    /**
     * Null or empty input leaves the color unchanged; otherwise the "#"-prefixed value is stored
     * only if Color.parseColor accepts it.
     */
    fun setBgColor(color: String?) {
        if (color == null || color.isEmpty()) {
            return
        }

        // 设置背景颜色
        var colorToSet: String = color
        if (!colorToSet.startsWith("#")) {
            colorToSet = "#$color"
        }
        try {
            // Color.parseColor throws IllegalArgumentException for text it cannot read, e.g. "zzz"
            // becomes "#zzz", fails, and mBackgroundColor keeps its earlier value.
            Color.parseColor(colorToSet)
            mBackgroundColor = colorToSet
        } catch (e: Exception) {
            // 沿用原来的颜色
        }
    }

    override fun toString(): String {
        return "TitlePageConfig{" +
                "mTitle='" + mTitle + '\'' +
                ", mStyle='" + mStyle + '\'' +
                ", mBackgroundColor='" + mBackgroundColor + '\'' +
                ", mForegroundColor='" + mForegroundColor + '\'' +
                ", mButtonStyle='" + mButtonStyle + '\'' +
                '}'
    }

    override fun toJSON(): String {
        return toJSONObject().toString()
    }

    /**
     * Uses the same keys the JSON constructor reads, so the output can be passed back into it.
     */
    override fun toJSONObject(): JSONObject {
        val jso = JSONObject()

        try {
            jso.put("title", mTitle)
                .put("style", mStyle)
                .put("backgroundColor", mBackgroundColor)
                .put("foregroundColor", mForegroundColor)
                .put("buttonStyle", mButtonStyle)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return jso
    }
}
