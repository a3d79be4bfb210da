/*
 * Sets up the Umeng push and analytics SDKs and routes what they deliver into the app. The
 * constructor configures the SDK, registers the Xiaomi and Huawei vendor channels and the device,
 * then installs the handlers. A tapped notification opens a page from its custom JSON, and an
 * arriving notification is shown and sets a notification dot. A custom message can trigger a
 * logout alert or a log upload. The remaining methods manage push tags and the alias, wrapping the
 * tag manager's asynchronous callbacks in RxJava Observables so that removing and adding tenant
 * tags happen in order.
 */
package com.dravibex.iwop.handler;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.EventMsgSimple;
import com.dravibex.iwop.models.NotifyExtraBean;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengCallback;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.umeng.message.tag.TagManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.xiaomi.MiPushRegistar;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class UmengPushHandler {
    private PushAgent mPushAgent;
    private String mDeviceId;
    private boolean mIsRemovingTag;
    /**
     * Static factory; each call builds a new instance and so repeats the whole SDK setup.
     */
    public static UmengPushHandler init(Context context){
        return new UmengPushHandler(context);
    }

    /**
     * initUmeng must run first because it assigns mPushAgent, which registerUmeng uses.
     */
    public UmengPushHandler(Context context){
        initUmeng(context);
        registerUmeng();
    }

    /**
     * The context must be the Application, because it is cast for the Huawei registration and any
     * other Context throws ClassCastException.
     */
    private void initUmeng(Context context) {
        UMConfigure.init(context, UMConfigure.DEVICE_TYPE_PHONE,context.getString(R.string.umeng_push_secret));

        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        //获取消息推送代理示例
        mPushAgent = PushAgent.getInstance(context);
        mPushAgent.setDisplayNotificationNumber(3);
        UMConfigure.setLogEnabled(false);
        //注册小米推送
        MiPushRegistar.register(context, context.getString(R.string.push_xiaomi_id), context.getString(R.string.push_xiaomi_key));
        Logger.i(1, "注册MiPush");
        //注册华为推送
        HuaWeiRegister.register((Application) context);
        mPushAgent.setResourcePackageName("com.dravibex.iwop");
        // Registration is asynchronous: mDeviceId is filled only when onSuccess arrives, and a
        // failure is only logged.
        mPushAgent.register(new IUmengRegisterCallback() {

            @Override
            public void onSuccess(String deviceToken) {
                //注册成功会返回设备token
                Logger.i(1, "umeng,token:" + deviceToken);
                mDeviceId = deviceToken;
            }

            @Override
            public void onFailure(String s, String s1) {
                Logger.i(1,"umeng,umeng failure:",s, s1);
            }
        });

        // The outcome of enabling is ignored by the empty callbacks in enablePush.
        enablePush();

    }

    /**
     * Asks the agent for its registration id rather than returning mDeviceId.
     */
    public String getDeviceId(){
      return mPushAgent.getRegistrationId();
    }

    private void registerUmeng() {
        //设置通知的打开方式
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler(){
            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
                // The custom JSON becomes a NotifyExtraBean for PageTaskHandler. Malformed JSON
                // only prints a stack trace and opens nothing.
                Logger.i(1, "msgCustom:" + msg.custom);
                JSONObject msgJson;
                try {
                    msgJson = new JSONObject(msg.custom);
                    NotifyExtraBean notifyBean = new NotifyExtraBean(msgJson);
                    PageTaskHandler.getInstance().pushGoPage(context, notifyBean);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        mPushAgent.setNotificationClickHandler(notificationClickHandler);

        UmengMessageHandler messageHandler =  new UmengMessageHandler(){
            /**
             * 通知的回调方法（通知送达时会回调）
             */
            @Override
            public void dealWithNotificationMessage(Context context, UMessage uMessage) {
                //调用super，会展示通知，不调用super，则不展示通知。
                Logger.i(1, "dealWithNotificationMessage:" + uMessage.toString());
                super.dealWithNotificationMessage(context, uMessage);
                // After the notification is shown, the dot setting is stored before the EventBus
                // post, so a subscriber that reads it already sees true.
                AppSettingManager.getInstance().setNotifyDotShow(true);
                EventBus.getDefault().post(new EventMsgSimple(13));
            }

            /**
             * 自定义消息的回调方法
             */
            @Override
            public void dealWithCustomMessage(final Context context, final UMessage msg) {
                super.dealWithCustomMessage(context, msg);
                Logger.i(1, "messageHandler");
                // Posting to the context's main looper runs the handling on the UI thread, which
                // the logout alert needs.
                new Handler(context.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        // 对自定义消息的处理方式，点击或者忽略
                        Logger.i(1, "runnnnnn");
                        boolean isClickOrDismissed = true;
                        try {
                            JSONObject jsonObject = new JSONObject(msg.custom);
                            // optInt yields 0 when "type" is absent or not a number, so such
                            // messages are only logged. Type 1 shows the logout alert and type 2
                            // uploads logs.
                            int target = jsonObject.optInt("type");
                            if (target == 1) {
                                PageTaskHandler.getInstance().showLogoutAlert(context);
                            }
                            if (target == 2) {
                                LogManager.getInstance().upLogToSLS();
                            }
                            LogCreator.log("receive umeng custom message:" + jsonObject.toString()).I().save();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Tracking runs after the try block, so the click is recorded even when
                        // the JSON fails to parse.
                        if (isClickOrDismissed) {
                            UTrack.getInstance(context).trackMsgClick(msg);
                        } else {
                            UTrack.getInstance(context).trackMsgDismissed(msg);
                        }
                    }
                });
            }

        };
        mPushAgent.setMessageHandler(messageHandler);
    }

    public void enablePush() {
        mPushAgent.enable(new IUmengCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(String s, String s1) {

            }
        });
    }

    /**
     * The caller's callback receives the tag manager's result directly.
     */
    public void addTags(TagManager.TCallBack callBack, String... tags) {
        mPushAgent.getTagManager().addTags(callBack, tags);
    }

    /**
     * Deletes every tag that starts with "tenant" and keeps the rest. The fetched list is filtered
     * in place, walking from the end so that removing an entry doesn't shift those still to visit;
     * null entries stay in. For example, [tenantA, vip, tenantB] gives: i=2 keeps tenantB, i=1
     * drops vip, i=0 keeps tenantA, so deleteTags gets [tenantA, tenantB].
     */
    public void removeTenantTags(){
        //获取标签
        mPushAgent.getTagManager().getTags((isSuccess, result) -> {
            if(!isSuccess) return;
            //得到需要移除的tags列表：去掉不是tenant开头的标签，剩下的即为要删除的标签
            for(int i = result.size() - 1; i >= 0; i--){
                if(result.get(i) != null && !result.get(i).startsWith("tenant")){
                    result.remove(i);
                }
            }
            String[] arr = result.toArray(new String[0]);
            mPushAgent.getTagManager().deleteTags((isSuccess1, result1) -> {
                if(!isSuccess1) return;
                Logger.i(1, "deleteTag:" + result1.toString());

            }, arr);
        });
    }
    /**
     * Replaces the tenant tags with the given ones in three dependent steps: fetch, delete the
     * existing tenant tags, add the new tags. Each step starts only after the previous one emits.
     * An Error at any step skips the rest and is only logged by the subscriber. Because deletion
     * comes first, a new tag equal to an old one is not removed after it is added.
     */
    public void updateTenantTags(final String[] tags){
        Observable<Boolean> tagUpdate = Observable.<List<String>>create(emitter -> {
            mPushAgent.getTagManager().getTags((isSuccess, list) -> {
                if(isSuccess){
                    emitter.onNext(list);
                } else {
                    emitter.onError(new Error("tag"));
                }
            });})
                .map(result ->{
                    Logger.i(1, "map");
                    List<String> tenantTags = new ArrayList<>();
                    // Keeps only tags starting with "tenant", collected in reverse order. For
                    // example, [tenantA, vip, tenantB] gives [tenantB, tenantA].
                    for(int i = result.size() - 1; i >= 0; i --){
                        if(result.get(i) != null && result.get(i).startsWith("tenant")){
                            tenantTags.add(result.get(i));
                        }
                    }
                    return tenantTags;
                }
                        ).flatMap(strings -> Observable.create(emitter -> {
                    Logger.i(1, "delete");
                    String[] arr = strings.toArray(new String[0]);
                    //没有tenant标签，则结束
                    if(arr.length == 0){
                        // With no tenant tags there is nothing to delete, so true is emitted right
                        // away and the add step still runs.
                        emitter.onNext(true);
                        emitter.onComplete();
                        return;
                    } else {
                        //发送删除请求
                        mPushAgent.getTagManager().deleteTags((isSuccess, result) -> {
                            Logger.i(1, "deleteTag:" + result.toString());
                            if(isSuccess){
                                emitter.onNext(true);
                            } else {
                                emitter.onError(new Error("tenant"));
                            }

                        }, arr);
                    }
                }))
                .flatMap(aBoolean -> {
                    return Observable.create(emitter -> {

                        Logger.i(1, "add");
                        // Adds the tags passed to updateTenantTags. The resulting true reaches the
                        // subscriber's onNext, which only logs it.
                        mPushAgent.getTagManager().addTags((isSuccess, result) -> {
                            if(isSuccess){
                                emitter.onNext(true);
                            } else {
                                emitter.onError(new Error("tenant"));
                            }

                        }, tags);
                    });
                });
        // Subscribing starts the chain; nothing runs before this. With no scheduler set, the first
        // fetch is requested on the calling thread.
        tagUpdate.subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean aBoolean) {
                Logger.i(1, "next:" + aBoolean);
            }

            @Override
            public void onError(Throwable e) {
                Logger.i(1, "onError:" + e.toString() + "," + e.getMessage());
            }

            @Override
            public void onComplete() {
                Logger.i(1, "onComplete");
            }
        });

    }

    /**
     * Fetches the current tags. It emits the list or an error and never calls onComplete.
     */
    public Observable<List<String>> getTags() {
        // Each subscription issues a new fetch, because the work runs inside create.
        return Observable.create(emitter -> {
            mPushAgent.getTagManager().getTags((isSuccess, list) ->{
                if(isSuccess){
                    emitter.onNext(list);
                } else {
                    emitter.onError(new Error("tag"));
                }
            });
        });
    }

    /**
     * Binds the id as an alias of type "id"; the result is only logged.
     */
    public void setAlias(String id){
        Logger.i(1, "alias", id);
        mPushAgent.setAlias(id, "id", (isSuccess, message) ->
            Logger.i(1, "umeng,setAlias", isSuccess, message)
        );
    }

    /**
     * Uses the same alias type "id" as setAlias, so it targets the alias set there; the result is
     * only logged.
     */
    public void deleteAlias(String id){
        mPushAgent.deleteAlias(id, "id", (isSucess, message) ->
                Logger.i(1, "Umeng,deleteAlias", isSucess, message));

    }
}
