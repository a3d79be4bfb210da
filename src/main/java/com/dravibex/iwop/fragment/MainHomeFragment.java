/*
 * Builds the home tab: a tenant picker, a notice banner and a pull-to-refresh grid of app tiles,
 * all driven by a MainHomePresenter whose results come back through the inner ViewCallback.
 * onCreateView must run first, because it sets mView, mPresenter and the views that every other
 * method reads. Tiles are tagged with the app id, so setVersionState and updateAppVersion can find
 * a tile later when download events arrive. Tapping a tile shows the shared progress dialog and
 * asks the presenter to check the app; the callback then dismisses the dialog and opens either a
 * standalone app through an intent or a PageActivity. Tenant changes go through the presenter and
 * end in updateTenant, and onResume compares the stored tenant id so that a change made elsewhere
 * also reloads the list.
 */
package com.dravibex.iwop.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.generallibrary.okhttp.OkHttpUtils;
import com.generallibrary.utils.Logger;
import com.generallibrary.utils.ToastUtils;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.NoticeDetailsActivity;
import com.dravibex.iwop.activity.PageActivity;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.presenter.MainHomePresenter;
import com.dravibex.iwop.utils.CommonUtils;
import com.dravibex.iwop.widget.ProgressDialog;
import com.dravibex.iwop.widget.TenantDialogHelper;

import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class MainHomeFragment extends Fragment implements IMainFragment {

    private MainHomePresenter mPresenter;
    private View mFLayoutTenantBox;
    /**
     * Name shown in the tenant label and passed to the tenant dialog as the current choice; it may
     * be null when no tenant matches.
     */
    private String mCurrentTenant;
    private TenantDialogHelper mTenantDialogHelper;
    private View mView;
    private ProgressDialog mDialog;
    /**
     * Tenant id recorded by getCurrentTenantName; it stays 0 until that runs, and while it is 0
     * onResume never treats the tenant as changed.
     */
    private long mLastTenantId;
    private SwipeRefreshLayout mRefresh;
    private TextView mTvTenant;
    private View mNoticeBox;
    private TextView mTvNotice;
    private ConstraintLayout mApp1;

    public MainHomeFragment() {

    }

    public static Fragment newInstance(String tenant) {
        Fragment fragment = new MainHomeFragment();
        Bundle args = new Bundle();
        args.putString("tenant", tenant);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A tenant switch made on another screen leaves the user's id different from the recorded
        // one, so the tenant name is looked up again and the lists are reloaded with the spinner
        // on.
        if (mLastTenantId > 0 && mLastTenantId != UserManager.getInstance().getUser().mTenantId) {
            //tenant changed
            updateTenant(getCurrentTenantName(), true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.i(1, "onCreateView");
        mView = inflater.inflate(R.layout.fragment_sections_main_home, container, false);
        mPresenter = new MainHomePresenter(new ViewCallback());
        mTvTenant = mView.findViewById(R.id.main_home_tenant);
        mFLayoutTenantBox = mView.findViewById(R.id.f_layout_tenant_box);

        mFLayoutTenantBox.setOnClickListener(view -> {
            if (mTenantDialogHelper == null) {
                mTenantDialogHelper = new TenantDialogHelper();
            }
            // The picker's callback is run 400 ms later on mView's handler; a null tenant skips
            // changeTenant, but the dialog is dismissed in both cases.
            mTenantDialogHelper.createDialog(getActivity(), mCurrentTenant, tenant -> mView.postDelayed(() -> {
                if (tenant != null) {
                    mPresenter.changeTenant(tenant);
                }
                mTenantDialogHelper.dismiss();
            }, 400));
        });

        mRefresh = mView.findViewById(R.id.refresh_layout);
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refreshes both the app list and the notice; the spinner is stopped by
                // whichever ViewCallback method reports the app-list result.
                mPresenter.getMethodListShake();
                mPresenter.getNotice();
            }
        });

        mNoticeBox = mView.findViewById(R.id.f_layout_notice);
        mNoticeBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notice body is kept in the view's tag by onNoticeGet, and the title in its
                // text. The listener reads mTvNotice only on click, after it has been assigned
                // below, and does nothing until a notice has arrived.
                String content = (String) mTvNotice.getTag();
                if (content != null) {
                    NoticeDetailsActivity.actionStart(getActivity(), mTvNotice.getText().toString(), content);
                }
            }
        });
        mTvNotice = mView.findViewById(R.id.tv_notice);
        mPresenter.getMethodList();
        mPresenter.getNotice();
        mTvTenant.setSaveEnabled(true);
        // This also records the tenant id in mLastTenantId for the onResume check.
        updateTenant(getCurrentTenantName());
        return mView;
    }

    public void addApps(List<AppsBean> appList) {

        // The box is cleared before the activity check, so a detached fragment is still left with
        // an empty grid.
        ViewGroup box = mView.findViewById(R.id.l_layout_app_box);
        box.removeAllViews();

        if (getActivity() == null) {
            return;
        }

        // A null list comes from onOffline and falls back to the list kept by AppSettingManager;
        // if that is null too, the grid stays empty.
        if (appList == null) {
            appList = AppSettingManager.getInstance().getAppList();
            if (appList == null) {
                return;
            }
        }
        for (int i = 0; i < appList.size(); i++) {
            AppsBean bean = appList.get(i);
            final View view = getActivity().getLayoutInflater().inflate(R.layout.item_main_home_app, box, false);
            // This tag is the key that setVersionState and updateAppVersion match against to find
            // the tile later.
            view.setTag(bean.mId);
            ImageView iv = view.findViewById(R.id.iv_icon);
            final String url = ApplicationIWOP.getInstance().getUrlBean().baseURL + bean.icon;
            Logger.i(1, "url:" + url);
            HttpUrl u = HttpUrl.parse(url);
            // The cookies that the shared OkHttp client holds for the icon URL are joined into a
            // Cookie header, so Glide's icon request carries the same session cookies.
            List<Cookie> cookies = OkHttpUtils.getInstance().getOkHttpClient().cookieJar().loadForRequest(u);
            GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder().addHeader("Cookie", cookieHeader(cookies)).build());
            Glide.with(ApplicationIWOP.getInstance()).load(glideUrl).crossFade().into(iv);
            ((TextView) view.findViewById(R.id.tv_app_title)).setText(bean.name);
            // The version label is shown only for local or "module" apps that have a version. When
            // checkVersionName returns -1, the local version name comes first and the bean's
            // version follows in brackets: local "1.0" and bean "1.2" give "ver: 1.0 (1.2)", and a
            // null local name gives "ver:  (1.2)".
            if ((bean.mLocal || bean.mRunMode.equals("module")) && !TextUtils.isEmpty(appList.get(i).mVersion)) {
                String ver;
                if (CommonUtils.checkVersionName(bean.mId, bean.mVersion) == -1) {
                    String versionName = CommonUtils.getVersionName(bean.mId);
                    if (versionName == null)
                        versionName = "";
                    ver = String.format("ver: %s (%s)",
                            versionName,
                            bean.mVersion);
                } else {
                    ver = "ver: " + bean.mVersion;
                }
                ((TextView) view.findViewById(R.id.tv_version)).setText(ver);
                // The presenter may then report download start, error or completion, which the
                // callback turns into tile state changes.
                mPresenter.checkAppVersion(bean);
            }
            box.addView(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog opened here is closed by whichever callback answers checkApp:
                    // onAppQueryFailed, onStandAloneAppGo, onNormalAppGo or onNormalAppGoFail.
                    showPrg();
                    mPresenter.checkApp(ApplicationIWOP.getContext(), bean);
                }
            });
        }
    }

    /**
     * Tries the "i.dravibex.vip" action first, then ACTION_VIEW with the same URI. If neither
     * resolves, it offers downloadUrl, or shows a toast when downloadUrl is empty.
     */
    public void openStandaloneApp(String url, String downloadUrl, Map<String, String> query) {

        final Intent intent = new Intent();
        intent.setAction("i.dravibex.vip");
        Uri uri = Uri.parse(url);
        if (query != null && !query.isEmpty()) {
            Uri.Builder uriBuilder = uri.buildUpon();
            for (Map.Entry<String, String> entry : query.entrySet()) {
                uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            uri = uriBuilder.build();
        }
        intent.setData(uri);

        if (!isIntentMatch(intent)) {
            intent.setAction("android.intent.action.VIEW");
        }
        if (isIntentMatch(intent)) {
            Logger.i(1, "uri:" + uri.toString());
            startActivity(intent);
        } else if (!TextUtils.isEmpty(downloadUrl)) {
            AlertDialog dialog = new AlertDialog.Builder(mView.getContext())
                    .setTitle("应用未安装")
                    .setMessage("应用还没有安装,是否去安装?")
                    .setPositiveButton("去安装", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This branch is reached only when both actions failed to resolve, so
                            // the reused intent now carries ACTION_VIEW and opens the download URL
                            // with it.
                            intent.setData(Uri.parse(downloadUrl));
                            startActivity(intent);
                        }
                    }).setNegativeButton("取消", null).create();
            dialog.show();
        } else {
            ToastUtils.showToast(mView.getContext(), "应用未安装,请安装应用后重试!");
        }
    }

    public boolean isIntentMatch(Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT, which are the
        // only ones startActivity can launch for an implicit intent, so a true result means
        // startActivity will find a target.
        List<ResolveInfo> activities = mView.getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    @Override
    public void onReLogin(String tenantName, boolean isOffLineNow) {
        //do nothing
    }

    private class ViewCallback implements MainHomePresenter.MainHomeViewCallback {

        @Override
        public void onDataGet(List<AppsBean> list) {
            // The list is logged with toString, so a null list throws here before addApps can fall
            // back to the cached list.
            Logger.i(1, "dataGet:" + list.toString());
            AppSettingManager.getInstance().getTenantList(ApplicationIWOP.getInstance());
            mRefresh.setRefreshing(false);
            addApps(list);
        }

        @Override
        public void onDataFaile(String msg) {
            mRefresh.setRefreshing(false);
        }

        @Override
        public void onNetConnected() {

        }

        @Override
        public void onOffline() {
            mRefresh.setRefreshing(false);
            // Passing null makes addApps show the cached app list instead of fresh data.
            addApps(null);
        }

        @Override
        public void onSessionCheckFailed() {
            mRefresh.setRefreshing(false);
        }

        @Override
        public void onReLogin(String tenantName) {
            mRefresh.setRefreshing(false);
            updateTenant(tenantName);
        }

        @Override
        public void onAppDownloadStart(String appId) {
            Logger.i(1, "downloadStart:" + appId);
            setVersionState(appId, 1);
        }

        @Override
        public void onAppDownloadError(String appId, String msg) {
            Logger.i(1, "downloadErr:" + appId);
            setVersionState(appId, 2);
        }

        @Override
        public void onAppDownloaded(String appId, String VersionName) {
            // The label is first replaced with the plain version text, without the "ver:" prefix
            // that addApps uses, and then the progress and error icons are hidden.
            updateAppVersion(appId, VersionName);
            setVersionState(appId, 0);
        }

        @Override
        public void onAppQueryFailed(String msg) {
            dissPrg();
            ToastUtils.showToast(mView.getContext(), msg);
        }

        @Override
        public void onStandAloneAppGo(AppsBean appsBean, Map<String, String> query) {
            dissPrg();
            openStandaloneApp(appsBean.url, appsBean.mPackageUrl, query);
        }

        @Override
        public void onNormalAppGo(AppsBean bean, String url) {
            dissPrg();
            Logger.i(441);
            PageActivity.Companion.actionStart(mView.getContext(), bean, url, bean.mId, bean.mSsoUrl, -1);
        }

        @Override
        public void onNormalAppGoFail(AppsBean bean, String msg) {
            dissPrg();
            if (msg != null) {
                ToastUtils.showToast(mView.getContext(), msg);
            }
        }

        @Override
        public void onNoticeGet(String title, String content) {
            if (title == null) {
                mNoticeBox.setVisibility(View.GONE);
            } else {
                mNoticeBox.setVisibility(View.VISIBLE);
                mTvNotice.setTag(content);
                mTvNotice.setText(title);
            }
        }

        @Override
        public void onTenantChanged(String name) {
            dissPrg();
            // Replacing the arguments means that a fragment rebuilt from its arguments starts with
            // the new tenant name.
            Bundle args = new Bundle();
            args.putString("tenant", name);
            MainHomeFragment.this.setArguments(args);
            ToastUtils.showToast(ApplicationIWOP.getContext(), "切换租户成功");
            updateTenant(name, true);
        }

        @Override
        public void onTenantChangeFailed(int status, String msg) {
            dissPrg();
            ToastUtils.showToast(ApplicationIWOP.getContext(), "切换租户失败,请稍后重试");
        }
    }

    /**
     * Code 1 shows the progress bar and hides the error icon; 0 hides both; 2 shows the error icon. Only tiles tagged
     * with appId change, so an unknown id does nothing.
     */
    public void setVersionState(String appId, int state) {
        ViewGroup box = mView.findViewById(R.id.l_layout_app_box);
        for (int i = 0; i < box.getChildCount(); i++) {
            View view = box.getChildAt(i);
            Object tagId = view.getTag();
            if (tagId instanceof String && appId.equals(tagId)) {
                switch (state) {
                    case 1:
                        view.findViewById(R.id.iv_err).setVisibility(View.GONE);
                        view.findViewById(R.id.prg).setVisibility(View.VISIBLE);
                        break;
                    case 0:
                        view.findViewById(R.id.iv_err).setVisibility(View.GONE);
                        view.findViewById(R.id.prg).setVisibility(View.GONE);
                        break;
                    case 2:
                        view.findViewById(R.id.iv_err).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.prg).setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    public void updateAppVersion(String appId, String version) {
        // Every tile whose tag equals appId is updated; when no tile matches, nothing changes.
        ViewGroup box = mView.findViewById(R.id.l_layout_app_box);
        for (int i = 0; i < box.getChildCount(); i++) {
            View view = box.getChildAt(i);
            Object tagId = view.getTag();
            if (tagId instanceof String && appId.equals(tagId)) {
                TextView version_tv = view.findViewById(R.id.tv_version);
                version_tv.setText(version);
            }
        }
    }

    public void updateTenant(String tenantName) {
        updateTenant(tenantName, false);
    }

    /**
     * isRefresh reloads the apps and the notice with the spinner shown. The null checks let this
     * run before onCreateView has created the views, in which case only mCurrentTenant is stored.
     */
    public void updateTenant(String tenantName, boolean isRefresh) {
        Logger.i(1, "updateT:" + tenantName);
        mCurrentTenant = tenantName;
        if (isRefresh && mRefresh != null) {
            mRefresh.setRefreshing(true);
            mPresenter.getMethodListShake();
            mPresenter.getNotice();
        }
        if (mTvTenant != null) {
            if (tenantName != null) {
                mTvTenant.setText(tenantName);
            } else {
                mTvTenant.setText("当前没有租户,点击选取");
            }
        }
    }

    public void setIsOffLine(boolean isOffLine) {

    }

    /**
     * Joins cookies as name=value pairs separated by "; ", so [a=1, b=2] gives "a=1; b=2", and an
     * empty list gives an empty header value.
     */
    private String cookieHeader(List<Cookie> cookies) {
        StringBuilder cookieHeader = new StringBuilder();
        for (int i = 0, size = cookies.size(); i < size; i++) {
            if (i > 0) {
                cookieHeader.append("; ");
            }
            Cookie cookie = cookies.get(i);
            cookieHeader.append(cookie.name()).append('=').append(cookie.value());
        }
        return cookieHeader.toString();
    }

    /**
     * Side effect: stores the tenant id in mLastTenantId. Entries that are not TenantBean are skipped.
     * Returns null when the list is missing or no id matches.
     */
    private String getCurrentTenantName() {
        long tenantId = UserManager.getInstance().getUser().mTenantId;
        Logger.i(1, "tenantId:" + tenantId);
        mLastTenantId = tenantId;
        List<?> tenantList = AppSettingManager.getInstance().getTenantList(mView.getContext());
        if (tenantList == null){
            return null;
        }
        for (Object t : tenantList) {
            if (t instanceof TenantBean) {
                Logger.i(1, "id:" + ((TenantBean) t).id);
                if (tenantId == ((TenantBean) t).id) {
                    Logger.i(1, "name:" + ((TenantBean) t).name);
                    return ((TenantBean) t).name;
                }
            }
        }
        return null;
    }

    /**
     * The dialog is created once and reused by later calls; the call does nothing when the
     * fragment has no context because it is detached.
     */
    private void showPrg() {
        if (getContext() == null){
            return;
        }
        if (mDialog == null) {
            mDialog = new ProgressDialog(getContext(), "加载中");
            mDialog.setMsg("认证应用中...");
        }
        mDialog.show();
    }

    private void showPrg(String msg) {
        if (getContext() == null){
            return;
        }
        if (mDialog == null) {
            mDialog = new ProgressDialog(getContext(), "加载中");
            mDialog.setMsg(msg);
        }
        mDialog.show();
    }

    private void dissPrg() {
        // Dismissing only a dialog that is showing lets every callback call this even when no
        // dialog was opened.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
