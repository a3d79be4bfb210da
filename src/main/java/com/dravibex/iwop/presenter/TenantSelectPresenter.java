/*
 * Loads tenant lists and switches the user's tenant, passing results to a TenantViewCallback. The
 * list comes either from local settings through AppSettingManager or from the server through
 * LoginApi.getTenants. changeTenant posts the chosen tenant to the server and stores the new
 * tenant id on the user only after a status-200 reply.
 */
package com.dravibex.iwop.presenter;

import android.content.Context;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.net.ResHelper;
import com.dravibex.iwop.net.ResponseCallback;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.StatusCallback;
import com.dravibex.iwop.net.api.LoginApi;
import com.dravibex.iwop.utils.JsonArrayParser;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class TenantSelectPresenter {

    private TenantViewCallback mViewCallback;

    public TenantSelectPresenter(TenantViewCallback viewCallback) {
        this.mViewCallback = viewCallback;
    }

    public static   TenantSelectPresenter create(TenantViewCallback viewCallback){
        return  new TenantSelectPresenter(viewCallback);
    }

    /**
     * Each stored entry is cast to TenantBean, so the settings list must hold only TenantBean
     * objects.
     */
    public void getTenantsList(Context context) {
        List<?> ts = AppSettingManager.getInstance().getTenantList(context);
        List<TenantBean> ss = new ArrayList<>();
        for (Object s : ts) {
            ss.add((TenantBean) s);
        }
        mViewCallback.onTenantListGet(ss);
    }

    /**
     * Only a parsed JSON response reaches the view, mapping each element of the "data" array to a
     * TenantBean. Data errors and request failures produce no view callback.
     */
    public void getTenantsList() {
        RetrofitManager.getInstance().createReq(LoginApi.class)
                .getTenants().enqueue(new ResponseCallback(){

            @Override
            public void onResponseToJSON(Call<ResponseBody> call, JSONObject success) {
                Logger.i(1,"onRes:"+success.toString());
                List<TenantBean> tenantBeenList = new JsonArrayParser<TenantBean>().parasToObjects(success.optJSONArray("data"), new JsonArrayParser.JsonObjectParseIt<TenantBean>() {
                    @Override
                    public TenantBean parasJsonObject(JSONObject jb) {
                        return new TenantBean(jb);
                    }
                });
                mViewCallback.onTenantListGet(tenantBeenList);
            }

            @Override
            public void onDataError(Call<ResponseBody> call, int code, String error) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.i(1,"onFailure");
            }


        });
    }

    /**
     * The request uses the tenant's id, name and first product's productId, so the tenant must
     * have at least one product.
     */
    public void changeTenant(final TenantBean tenantBean) {
        Logger.i(1,"tenant:"+tenantBean.toString());
        RequestBody body = ResHelper.create()
                .put("tenantId", tenantBean.id)
                .put("tenantName", tenantBean.name )
                .put("productId",tenantBean.products.get(0).productId)
                .requestBody();


        RetrofitManager.getInstance().createReq(LoginApi.class)
                .changeTenants2(body).enqueue(new StatusCallback(){
            @Override
            public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                Logger.i(1,"更改成功");
                // The user's tenant id changes only on a status-200 reply, before the view is told
                // the new tenant name.
                UserManager.getInstance().update().
                        tenantId(tenantBean.id).apply();
                // Cookies from the reply headers are parsed only to be logged.
                List<Cookie> coo = Cookie.parseAll(call.request().url(), response.headers());
                Logger.i(1,"coo:"+coo.toString());
                mViewCallback.onTenantChanged(tenantBean.name);
            }
            // Both an error status and a failed request report code -1 with an empty message, so
            // the view cannot tell them apart.
            @Override
            public void onResponseError(Call<ResponseBody> call, int code, Response<ResponseBody> response) {
                mViewCallback.onTenantChangeFailed(-1, "");
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                mViewCallback.onTenantChangeFailed(-1, "");
            }
        });

    }


    public interface TenantViewCallback {
        void onTenantListGet(List<TenantBean> tenantBeenList);

        void onTenantListGetFailed(String s);

        void onTenantChanged(String s);

        void onTenantChangeFailed(int code, String s);
    }

}
