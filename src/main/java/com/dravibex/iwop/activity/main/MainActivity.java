/*
 * Hosts the app's three-tab main screen (home, notifications, "my") in a ViewPager kept in step
 * with a BottomNavigationView. Launch helpers pass offline state, tenant name, page state and an
 * optional target app through Intent extras. initVar and initView read those extras, and loadData
 * then either resumes a pending page task or runs a throttled update check. EventBus events
 * received while the activity is started drive the offline banner, a login prompt, the
 * notification badge and tenant switches. Page fragments are found again by type in the
 * FragmentManager, so every lookup may return null before the pager has created them.
 */
package com.dravibex.iwop.activity.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bilibili.boxing.Boxing;
import com.bilibili.boxing.BoxingCrop;
import com.bilibili.boxing.BoxingMediaLoader;
import com.bilibili.boxing.model.config.BoxingConfig;
import com.bilibili.boxing.model.config.BoxingCropOption;
import com.bilibili.boxing.model.entity.BaseMedia;
import com.bilibili.boxing_impl.ui.BoxingActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.generallibrary.utils.DifSystemUtils;
import com.generallibrary.utils.DifViewUtils;
import com.generallibrary.utils.DifWindowUtils;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.CommonDefine;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.AppBaseActivity;
import com.dravibex.iwop.activity.PageActivity;
import com.dravibex.iwop.activity.TestActivity;
import com.dravibex.iwop.activity.UpdateActivity;
import com.dravibex.iwop.activity.phone.SmsForResetActivity;
import com.dravibex.iwop.fragment.MainHomeFragment;
import com.dravibex.iwop.fragment.MainMyFragment;
import com.dravibex.iwop.fragment.MainNotifyGroupFragment;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.EventMsgSimple;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.AppPreCheckHandler;
import com.dravibex.iwop.handler.MyFragmentListener;
import com.dravibex.iwop.handler.PageTaskHandler;
import com.dravibex.iwop.image_selector.impl.BoxingGlideLoader;
import com.dravibex.iwop.image_selector.impl.BoxingUcrop;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.NotifyBean;
import com.dravibex.iwop.models.NotifyGroupBean;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.presenter.HandShakeHandler;
import com.dravibex.iwop.presenter.NotifyPresenter;
import com.dravibex.iwop.presenter.UpdatePresenter;
import com.dravibex.iwop.widget.TitlePrimary;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends AppBaseActivity implements MyFragmentListener {

    private static final String APP_ID = "YOUR_APP_ID";
    /**
     * 正常新进入
     */
    private static final int PAGE_STATE_NEW = 1;
    /**
     * 暂停后再进入(回收后进入)
     */
    private static final int PAGE_STATE_OLD = 2;

    private ViewPager mViewPager;

    private TitlePrimary mTitlePaimary;

    private BottomNavigationView mNavigation;
    /**
     * 退出时的时间
     */
    private long exitTime;
    /**
     * 是否离线
     */
    private boolean mIsOffLine;

    private float mLastOffset;

    private int mLastPagePosition;

    private View mTitleMy;

    /**
     * Full header height on the "my" page: 9/16 of the screen width, e.g. 1080 px wide gives
     * 1080*9/16 = 607 px.
     */
    private int mTargetHeaderHeight;

    /**
     * Collapsed header height used on the home and notify pages; checkTitleOnPageScrolled
     * interpolates between this and mTargetHeaderHeight.
     */
    private int mOriginHeaderHeight;

    private UpdatePresenter mPresenterUpdate;

    private TextView mTvOffline;

    private TextView mBadgeNav;
    /**
     * 页面状态是新建 还是之前被回收了
     */
    private int mPageState;

    /**
     * Stays -1 until initVar stores the current user's tenant id; onResume compares only once it
     * is 0 or more.
     */
    private long mOldTenantId = -1;

    private String mCurrentTenant;

    private NotifyPresenter mNotifyPresenter;
    /**
     * 是否在后台运行
     */
    private boolean mIsInBackground;

    /**
     * 跳到主页
     */
    public static void actionStart(Context context, boolean isOffLine, String tenantName, AppsBean target) {
        // Normal launch on the current task; the target app, when given, is opened by initView
        // once the page is built.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("isOffLine", isOffLine);
        intent.putExtra("tenantName", tenantName);
        intent.putExtra("pageState", PAGE_STATE_NEW);
        if (target != null) {
            intent.putExtra("target", (Parcelable) target);
        }
        context.startActivity(intent);
    }

    public static void actionStartSingle(Context context, boolean isOffLine, String tenantName, AppsBean target) {
        // Clears the existing task so this activity becomes its only root, while still marking the
        // page as new so a given target is checked.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("isOffLine", isOffLine);
        intent.putExtra("tenantName", tenantName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("pageState", PAGE_STATE_NEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (target != null) {
            intent.putExtra("target", (Parcelable) target);
        }
        context.startActivity(intent);
    }

    public static void actionStartSingleStateOld(Context context, boolean isOffLine, String tenantName) {
        // Restarts as the task root with PAGE_STATE_OLD and no target, so initView skips the
        // target-app check.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("isOffLine", isOffLine);
        intent.putExtra("tenantName", tenantName);
        intent.putExtra("pageState", PAGE_STATE_OLD);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected boolean isAutoSetStatusBar() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lives in onStart/onStop, so both subscriber methods receive events only
        // while the activity is started.
        EventBus.getDefault().register(this);
        Logger.i(1, "onActivityStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The offline flag is re-read from the application on each resume, because connectivity
        // may have changed while the activity was stopped.
        mIsOffLine = ApplicationIWOP.getInstance().isOffLine();
        setFragmentOffLine(mIsOffLine);
        // The handshake is repeated only when onStop saw the whole app leave the foreground, not
        // when another of its own screens covered this one.
        if (mIsInBackground) {
            HandShakeHandler.getInstance().handShakeWithLogin(null);
        }
        ApplicationIWOP.getInstance().registerNetWorkReceiver();

        if (mOldTenantId >= 0) {
            long newTenant = UserManager.getInstance().getUser().mTenantId;

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any instance state saved after this pause records PAGE_STATE_OLD, so a recreated
        // activity will not open the launch target a second time.
        mPageState = PAGE_STATE_OLD;
        ApplicationIWOP.getInstance().enablePush();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Computed here rather than in onPause, because another activity of the app may be in
        // front by now and the foreground check then still reports true.
        mIsInBackground = !DifSystemUtils.isRunningForeground();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //是否离线
        outState.putBoolean("isOffLine", mIsOffLine);
        outState.putInt("pageState", mPageState);
        Logger.i(1, "onActivitySaveIns");
    }

    /**
     * 页面被回收后恢复
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logger.i(1, "onActivityRestore");
        // Defaults to online when the key is absent.
        mIsOffLine = savedInstanceState.getBoolean("isOffLine", false);
        mPageState = savedInstanceState.getInt("pageState");
    }

    /**
     * 监听事件
     */
    @Subscribe
    public void onEvent(EventMsgSimple event) {
        // Case 10 hides the offline banner and case 11 shows it; both push the new flag into the
        // home fragment, if that fragment exists yet.
        switch (event.status) {
            case 10:
                //在线
                mIsOffLine = false;
                mTvOffline.setVisibility(View.GONE);
                setFragmentOffLine(mIsOffLine);
                break;
            case 11:
                //离线
                mIsOffLine = true;
                mTvOffline.setVisibility(View.VISIBLE);
                setFragmentOffLine(mIsOffLine);
                break;
            case 12:
                //需要登录
                showNeedLoginDialog();
                break;
            case 13:
                //刷新通知
                checkNotifyDot();
                break;

        }
    }

    /**
     * 监听事件
     */
    @Subscribe(sticky = true)
    public void onEventSticy(EventMsgSimple event) {
        // The sticky event is removed before it is handled, so re-registering in the next onStart
        // does not deliver the same tenant switch again.
        EventBus.getDefault().removeStickyEvent(event);
        switch (event.status) {
            case 5:
                //租户已切换
                if (getMainHomFragment() != null) {
                    // event.msg is forwarded to the home fragment together with true; nothing
                    // happens when that fragment has not been created.
                    getMainHomFragment().updateTenant(event.msg, true);
                }
                break;
            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A saved bundle wins over the intent, because after recreation the intent still carries
        // the original PAGE_STATE_NEW.
        if (savedInstanceState == null) {
            mPageState = getIntent().getIntExtra("pageState", 0);
        } else {
            mPageState = savedInstanceState.getInt("pageState");
        }
        //没有获取到或者是新建状态
        if (mPageState == 0 || mPageState == PAGE_STATE_NEW) {
            mPageState = PAGE_STATE_NEW;
        }
        // mPageState is resolved before super.onCreate, so it is already set by the time that call
        // returns.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initVar() {
        // Extras set by the actionStart helpers; a missing "isOffLine" means online.
        mIsOffLine = getIntent().getBooleanExtra("isOffLine", false);
        mCurrentTenant = getIntent().getStringExtra("tenantName");
        Logger.i(1, "isOffLine:" + mIsOffLine);
        mPresenterUpdate = UpdatePresenter.create(mContext, new ViewCallback());

        //通过WXAPIFactory工厂，获取IWXAPI的实例
        IWXAPI api = WXAPIFactory.createWXAPI(this, "aaa", true);
        //将应用的appId注册到微信
        boolean isOk = api.registerApp("aaa");
        Logger.i(1, "isRegister:" + isOk);
        // Stores the tenant of the user logged in at creation, used as the baseline that onResume
        // compares against.
        mOldTenantId = UserManager.getInstance().getUser().mTenantId;

        mNotifyPresenter = NotifyPresenter.create(mContext, new NotifyViewCallback());

        ApplicationIWOP.getInstance().updateAlias();

    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        Logger.i(551);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i(1, "onActivityResult", requestCode, resultCode);
        // 2048 is the request code passed to Boxing in onChooseAvatar; only the first selected
        // media item goes to the "my" fragment, and a null result (e.g. the picker was cancelled)
        // is ignored.
        if (requestCode == 2048) {
            final List<BaseMedia> medias = Boxing.getResult(data);
            if (medias == null) {
                return;
            }
            Logger.i(1, "medias:" + medias.toString());
            if (medias.size() > 0 && getMainMyFragment() != null) {
                getMainMyFragment().setSelectedImg(medias.get(0));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // First press, or a press more than 2000 ms after the last one, only shows a toast and
        // restarts the window; a second press within 2000 ms exits through the default handling.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            toastGo("再按一次退出程序");
            exitTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSlideBack() {
        // Same two-step confirmation as onBackPressed, for the slide-back gesture, using the same
        // exitTime.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            toastGo("再次滑动退出程序");
            exitTime = System.currentTimeMillis();
        } else {
            super.onSlideBack();
        }
    }

    @Override
    protected void initView() {
        Logger.i(1, "initView");
        AppsBean appsBeanTarget = getIntent().getParcelableExtra("target");
        // The target is checked only on a fresh launch; in a recreated activity the intent still
        // holds the target, and checking it would open that app again.
        if (appsBeanTarget != null && mPageState == PAGE_STATE_NEW) {
            AppPreCheckHandler handler = new AppPreCheckHandler();
            handler.checkApp(mContext, appsBeanTarget, new AppPreCheckHandler.AppCheckCallback() {
                @Override
                public void onTargetChecked(AppsBean targetApp) {

                }

                @Override
                public void onNormalAppGo(AppsBean targetApp, String url) {
                    // Apps that pass the check open in PageActivity with their id and SSO URL.
                    PageActivity.Companion.actionStart(mContext, targetApp, url, targetApp.mId, targetApp.mSsoUrl, -1);
                }
            });
        }
        getStatusHandler().initNormalStatusBar(getWindow());
        setContentView(R.layout.activity_sections_main);


        mTitlePaimary = initTitlePrimary("首页");
        mViewPager = findViewById(R.id.sections_main_viewpager);

        mViewPager.setAdapter(new PageAdapter(getSupportFragmentManager()));

        initTitle();

        //预加载Fragment
        mViewPager.setOffscreenPageLimit(2);
        //滑动时统一处理头部
        mTargetHeaderHeight = DifWindowUtils.getScreenWidth2(mContext) * 9 / 16;
        mOriginHeaderHeight = DifViewUtils.dp2px(mContext, 130);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // ViewPager reports the left page of the pair in view together with the fraction
                // scrolled toward the next page.
                mLastOffset = positionOffset;
                mLastPagePosition = position;
                checkTitleOnPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // Only the bottom bar selection is updated; its item listener then sets the title
                // that matches the page.
                switch (position) {
                    case 0:
                        mNavigation.setSelectedItemId(R.id.navigation_home);
                        break;
                    case 1:
                        mNavigation.setSelectedItemId(R.id.navigation_notify);
                        break;
                    case 2:
                        mNavigation.setSelectedItemId(R.id.navigation_my);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        //底部按钮
        mNavigation = findViewById(R.id.sections_main_navigation);
        mNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                boolean r = false;
                // Menu ids map to pager positions 0, 1 and 2 in the same order as PageAdapter and
                // onPageSelected; returning false for any other id leaves the selection unchanged.
                switch (item.getItemId()) {
                    case R.id.navigation_home:
                        mViewPager.setCurrentItem(0);
                        mTitlePaimary.setTitle(R.string.title_home);
                        r = true;
                        break;
                    case R.id.navigation_notify:
                        mViewPager.setCurrentItem(1);
                        mTitlePaimary.setTitle(R.string.title_notify);
                        r = true;
                        break;
                    case R.id.navigation_my:
                        mViewPager.setCurrentItem(2);
                        mTitlePaimary.setTitle(R.string.title_my);
                        r = true;
                        break;
                }
                return r;
            }
        });
        // Selecting home runs the listener above, which sets page 0 and the home title.
        mNavigation.setSelectedItemId(R.id.navigation_home);
        // Uses the design library's internal view layout: the first child of the navigation view
        // is its menu view, whose children are the items in menu order, so index 1 is the notify
        // tab and the badge sits on it.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) mNavigation.getChildAt(0);
        BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(1);
        mBadgeNav = (TextView) LayoutInflater.from(mContext).inflate(R.layout.layout_badge_nav,
                mNavigation, false);
        itemView.addView(mBadgeNav);

        if (CommonDefine.INSTANCE.getIS_DEBUG()) {
            View viewGoTest = findViewById(R.id.view_go_test);
            viewGoTest.setVisibility(View.VISIBLE);
            viewGoTest.setOnClickListener(v -> startActivity(new Intent(MainActivity.this, TestActivity.class)));
        }

        mTvOffline = findViewById(R.id.tv_offline);
        // Tapping the offline banner retries the login handshake with no callback.
        mTvOffline.setOnClickListener(v -> HandShakeHandler.getInstance().handShakeWithLogin(null));
        if (mIsOffLine) {
            mTvOffline.setVisibility(View.VISIBLE);
            setFragmentOffLine(true);
        }
        //检查密码是否是默认密码
        if (UserManager.getInstance().getUser().mIsReset && !mIsOffLine
                && (!TextUtils.isEmpty(UserManager.getInstance().getUser().mPhone))) {
            AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle("请重置密码")
                    .setMessage("您的账号使用的是默认密码,为了账号安全应尽快修改,现在去修改吗?")
                    .setNegativeButton("取消", (d, which) -> {
                    })
                    .setPositiveButton("去修改", (d, which) -> HandShakeHandler.getInstance().handShakeWithLogin(new HandShakeHandler.shakeResultCallback() {
                        @Override
                        protected void onSuccess() {
                            SmsForResetActivity.actionStart(mContext);
                        }

                        @Override
                        protected void onCheckFailed(boolean isOffLine, boolean isNeedLogin) {
                            if (isOffLine) {
                                toastGo("网络不畅,请稍后重试");
                            }
                        }
                    }))
                    .setCancelable(false)
                    .create();
            dialog.show();
        }

    }

    private void initTitle() {
        // Fills the "my" header with the current user's avatar, name and phone as returned by
        // getPhoneWithX.
        mTitleMy = findViewById(R.id.title_my);
        UserBean userBean = UserManager.getInstance().getUser();
        loadHeadImg(userBean.mHeadImgUrl);

        TextView tvAccount = mTitleMy.findViewById(R.id.tv_account);
        tvAccount.setText(userBean.userName);

        TextView tvPhone = mTitleMy.findViewById(R.id.tv_phone);
        tvPhone.setText(userBean.getPhoneWithX());
    }

    private void loadHeadImg(String urlHead) {
        final ImageView ivHeader = mTitleMy.findViewById(R.id.iv_head);
        // Relative paths become absolute: "/img/a.png" gets baseURL prepended, while "img/a.png"
        // gets baseURL_SERPARATOR; anything starting with "http" is used unchanged.
        if (!urlHead.startsWith("http")) {
            if (urlHead.startsWith("/")) {
                urlHead = AppSettingManager.getInstance().getUrlInfo().baseURL + urlHead;
            } else {
                urlHead = AppSettingManager.getInstance().getUrlInfo().baseURL_SERPARATOR + urlHead;
            }
        }
        final String finalUrlHead = urlHead;
        if (ivHeader == null) {
            Logger.i(1, "ivHeader null!");
            return;
        }
        // The request uses the application context, so Glide does not tie it to this activity's
        // lifecycle; both listener methods return false, so Glide still does its default handling
        // and this only logs failures.
        Glide.with(ApplicationIWOP.getInstance()).load(finalUrlHead).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                Logger.i(1, "glide exception:" + model);
                if (e != null) {
                    Logger.i(1, "e:" + e.toString());
                }
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                return false;
            }
        }).into(ivHeader);
    }

    private void checkTitleOnPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mTitleMy != null) {
            // Between the notify page (1) and "my" (2), the "my" header fades in as the offset
            // grows, and the primary title's height grows with it; e.g. origin 390 px, target 607
            // px and offset 0.5 give 390 + 217*0.5 = 498 px.
            if (position == 1) {
                mTitleMy.setAlpha(positionOffset);
                ViewGroup.LayoutParams lp = mTitleMy.getLayoutParams();
                lp.height = (int) (mOriginHeaderHeight + (mTargetHeaderHeight - mOriginHeaderHeight) * positionOffset);
                ViewGroup.LayoutParams lpP = mTitlePaimary.getLayoutParams();
                //和title的高度保持一致
                lpP.height = (int) (mOriginHeaderHeight + (mTargetHeaderHeight - mOriginHeaderHeight) * positionOffset);
                mTitlePaimary.setLayoutParams(lpP);
            }

            // Position 2 is the last page, so an offset only shows up at 1; the header is simply
            // kept fully opaque.
            if (position == 2) {
                mTitleMy.setAlpha(1);
            }

            // Between home and notify the "my" header is hidden and both heights are reset to the
            // collapsed size, undoing any partial scroll toward "my".
            if (position == 0) {
                mTitleMy.setAlpha(0);
                ViewGroup.LayoutParams lp = mTitleMy.getLayoutParams();
                lp.height = mOriginHeaderHeight;

                ViewGroup.LayoutParams lpP = mTitlePaimary.getLayoutParams();
                //和title的高度保持一致
                lpP.height = mOriginHeaderHeight;
                mTitlePaimary.setLayoutParams(lpP);
            }
        }
    }

    /**
     * Reaches only the home fragment; the other pages are not told about the offline state.
     */
    private void setFragmentOffLine(boolean isOffLine) {
        if (getMainHomFragment() != null) {
            getMainHomFragment().setIsOffLine(isOffLine);
        }
    }

    private void checkNotifyDot() {
        //通知栏未读消息小红点
        mNotifyPresenter.refreshNotifyGroup();
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void loadData() {
        // A pending page task takes priority and the update check is skipped for this launch.
        if (PageTaskHandler.getInstance().hasType()) {
            PageTaskHandler.getInstance().pushGoOn(mContext);
        } else {
            //是否需要版本检查
            long time = AppSettingManager.getInstance().getLastUpdateNoticeTime();
            // 12 * 3600 * 1000 = 43,200,000 ms, so the update prompt appears at most once every 12
            // hours, measured from the stored notice time.
            if (System.currentTimeMillis() - time > 12 * 3600 * 1000) {
                mPresenterUpdate.checkUpdate();
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {

    }

    @Override
    public void onChooseAvatar() {
        //使用boxing
        BoxingMediaLoader.getInstance().init(new BoxingGlideLoader());
        BoxingCrop.getInstance().init(new BoxingUcrop());

        // The crop result goes to a file in the app's private files directory named "<current
        // millis>.png", so each pick gets a new file.
        Uri destUri = new Uri.Builder()
                .scheme("file")
                .appendPath(getFilesDir().getAbsolutePath())
                .appendPath(String.format(Locale.US, "%s.png", System.currentTimeMillis()))
                .build();
        BoxingCropOption cropOption = new BoxingCropOption(destUri);
        // Square crop, capped at 1000x1000 px; together with SINGLE_IMG and max count 1, at most
        // one image comes back to onActivityResult under 2048.
        cropOption.aspectRatio(1, 1).withMaxResultSize(1000, 1000);
        BoxingConfig config = new BoxingConfig(BoxingConfig.Mode.SINGLE_IMG);
        config.needGif().withMaxCount(1)
                .withCropOption(cropOption);
        Boxing.of(config).withIntent(mContext, BoxingActivity.class).start((Activity) mContext, 2048);
    }

    @Override
    public void onAvatarUpdate(String url) {
        // Posted to the UI thread, so loadHeadImg touches views there no matter which thread
        // reports the new URL.
        runOnUiThread(() -> loadHeadImg(url));
    }

    private class PageAdapter extends FragmentPagerAdapter {

        PageAdapter(FragmentManager fm) {
            super(fm);
        }


        /**
         * FragmentPagerAdapter calls this only when no fragment for that position is already in
         * the FragmentManager, so restored fragments are reused after recreation; any position
         * from 2 up yields MainMyFragment.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return MainHomeFragment.newInstance("");
            } else if (position == 1) {
                return new MainNotifyGroupFragment();
            } else {
                return new MainMyFragment();
            }
        }

        @Override
        public int getCount() {
            // Must stay at 3 to match the three navigation ids and the switch in onPageSelected.
            return 3;

        }
    }

    private class ViewCallback implements UpdatePresenter.UpdateViewCallback {

        @Override
        public void onChecking() {

        }

        @Override
        public void onNeedUpdate(final String url, String version, String msg, final String marketPkg) {
            // The server check can answer after the activity is gone; showing a dialog then would
            // fail, so the result is dropped.
            if (isDestroyed()) {
                return;
            }
            //弹出建议框
            AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle("发现新版本:" + version)
                    .setMessage(msg)
                    .setPositiveButton("去更新", (d, which) -> {
                        // The channel's app market is tried first when a market package is given;
                        // when that is null or goGoMarketByChannel returns false, the in-app
                        // UpdateActivity is opened instead.
                        if (marketPkg == null || !mPresenterUpdate.goMarketByChannel(mContext, marketPkg)) {
                            UpdateActivity.Companion.actionStart(MainActivity.this);
                        }
                    })
                    .setNegativeButton("不了", (d, which) -> onNoNeedUpdate())
                    .create();
            dialog.show();
            // Added after show, so dismissing with back or outside counts as declining, the same
            // as the negative button.
            dialog.setOnCancelListener(d -> {
                onNoNeedUpdate();
            });


        }

        @Override
        public void onNoNeedUpdate() {

        }

        @Override
        public void onProgressUpdate(float pro) {

        }

        @Override
        public void onDownloaded(File file) {

        }

        @Override
        public void onDownloadFailed() {

        }

        @Override
        public void onDownloadCancel() {

        }
    }

    private List<Fragment> getFragments() {
        // An empty list is returned when the manager returns null, so callers can loop without a
        // null check.
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (list != null) {
            return list;
        }
        return new ArrayList<>();
    }

    private MainHomeFragment getMainHomFragment() {
        // Matched by type rather than by pager position, so the instance restored by the
        // FragmentManager after recreation is found; returns null and logs a warning before the
        // pager has created it.
        for (Fragment fragment : getFragments()) {
            if (fragment instanceof MainHomeFragment) {
                return (MainHomeFragment) fragment;
            }
        }
        Logger.w(1, "没有找到MainHomeFragment");
        return null;
    }


    private MainMyFragment getMainMyFragment() {
        // Same type lookup as getMainHomFragment; onActivityResult checks for null before handing
        // over the picked image.
        for (Fragment fragment : getFragments()) {
            if (fragment instanceof MainMyFragment) {
                return (MainMyFragment) fragment;
            }
        }
        Logger.w(1, "没有找到MainMyFragment");
        return null;
    }

    private MainNotifyGroupFragment getNotifyFragment() {
        // Same type lookup for the notify-group fragment, with the same null result when it has
        // not been created.
        for (Fragment fragment : getFragments()) {
            if (fragment instanceof MainNotifyGroupFragment) {
                return (MainNotifyGroupFragment) fragment;
            }
        }

        Logger.w(1, "没有找到MainMyFragment");
        return null;
    }

    private class NotifyViewCallback implements NotifyPresenter.ViewCallback {

        @Override
        public void onGroupGet(List<NotifyGroupBean> data) {
            // The badge shows the sum of unread counts over all groups, e.g. groups with 2 and 3
            // unread show "5"; a null list or a total of 0 hides it.
            int unreadCount = 0;
            if (data != null) {
                for (NotifyGroupBean group : data) {
                    unreadCount += group.mUnreadCount;
                }
            }
            mBadgeNav.setText(String.valueOf(unreadCount));
            mBadgeNav.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onCachedGroupGet(List<NotifyGroupBean> data) {

        }

        @Override
        public void onCachedNotifyListGet(List<NotifyBean> data) {

        }

        @Override
        public void onCachedNotifyListUpdate(List<NotifyBean> data) {

        }

        @Override
        public void onNotifyListGet(List<NotifyBean> data) {

        }

        @Override
        public void onLoadMoreNotifyList(List<NotifyBean> data, boolean isSuccess) {

        }

        @Override
        public void onFinishRefresh() {

        }

        @Override
        public void onFinishLoadMore() {

        }

        @Override
        public void onSetLoadMoreFinish(boolean isFinish) {

        }
    }
}
