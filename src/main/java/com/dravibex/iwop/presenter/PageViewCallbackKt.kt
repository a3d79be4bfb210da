/*
 * The page's side of the bridge, where each reply is matched by callbackId. Success carries a JSON
 * object or a string. Failure carries an error key and detail, or a WebCallbackBean. Compressed
 * Boxing media are returned the same way, and triggerEvent sends unsolicited events named by
 * cmdName.
 */
package com.dravibex.iwop.presenter

import com.bilibili.boxing.model.entity.BaseMedia
import com.dravibex.iwop.models.WebCallbackBean
import org.json.JSONObject

/**
 * The page's answers to bridge commands.
 */
interface PageViewCallbackKt {
    fun triggerSuccess(callbackId: String, res: JSONObject)

    fun triggerSuccess(callbackId: String, resStr: String?)

    fun triggerFail(callbackId: String, errorKey: String?, errorDetail: String?)

    fun triggerFail(callbackId: String, callbackBean: WebCallbackBean?)

    fun onBoxingResultCompressed(callbackId: String, medias: List<BaseMedia>)

    fun triggerEvent(cmdName: String, msg: String)
}
