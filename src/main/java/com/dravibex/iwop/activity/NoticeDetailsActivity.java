/*
 * Shows the details of a notice as stacked article boxes. Launchers pass either a title and
 * content, a single parcelled article, or a message id with an optional article index, and
 * initView checks them in that order. For a message id, getMsg fetches the message from the server
 * and falls back to the copy in the local notify database when the request fails or returns an
 * error. addContents then turns the chosen articles into inflated boxes through addItem, which
 * fills the text fields and colored marks.
 */
package com.dravibex.iwop.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.generallibrary.utils.DifViewUtils;
import com.generallibrary.utils.Logger;
import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dravibex.iwop.R;
import com.dravibex.iwop.db.NotifyDBManager;
import com.dravibex.iwop.models.NotifyBean;
import com.dravibex.iwop.models.NotifyExtraBean;
import com.dravibex.iwop.net.ResponseCallback;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.api.LoginApi;
import com.dravibex.iwop.widget.RoundShapeDrawable;
import com.dravibex.iwop.widget.TitleSecondary;

import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;

/**
 * 消息详情
 */
public class NoticeDetailsActivity extends AppBaseActivity {

    /**
     * Container for the inflated article boxes; it is cleared before each render of a fetched
     * message.
     */
    private LinearLayout mLLayoutContentBox;

    public static void actionStart(Context context, String title, String content) {
        Intent intent = new Intent(context, NoticeDetailsActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        context.startActivity(intent);
    }

    public static void actionStart(Context context, NotifyExtraBean extraBean) {
        Intent intent = new Intent(context, NoticeDetailsActivity.class);
        intent.putExtra("msgId", extraBean.mMsgId);
        context.startActivity(intent);
    }

    /**
     * The index selects one article of the fetched message; without it, all articles are shown.
     */
    public static void actionStart(Context context, NotifyExtraBean extraBean, int targetIndex) {
        Intent intent = new Intent(context, NoticeDetailsActivity.class);
        intent.putExtra("msgId", extraBean.mMsgId);
        intent.putExtra("index", targetIndex);
        context.startActivity(intent);
    }

    /**
     * The cast picks the Parcelable overload of putExtra, which initView reads back with
     * getParcelableExtra.
     */
    public static void actionStart(Context context, NotifyBean.ArticlesBean article) {
        Intent intent = new Intent(context, NoticeDetailsActivity.class);
        intent.putExtra("article", (Parcelable) article);
        context.startActivity(intent);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the caller start this screen from a context that is not an
     * activity.
     */
    public static void actionStartNewTask(Context context, NotifyExtraBean extraBean) {
        Intent intent = new Intent(context, NoticeDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("msgId", extraBean.mMsgId);
        context.startActivity(intent);
    }

    @Override
    protected void initVar() {

    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_notice_details);
        TitleSecondary titleSecondary = initTitleSecondary("");
        titleSecondary.disableBottomLine();
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        NotifyBean.ArticlesBean article = intent.getParcelableExtra("article");
        mLLayoutContentBox = findViewById(R.id.l_layout_content_box);

        // A title wins over an article, and an article over a message id; the two direct cases
        // render a single box with no divider.
        if (title != null) {
            addItem(title, content);
        } else if (article != null) {
            addItem(article, 0, -1);
        } else {
            getMsg();
        }

    }

    private void getMsg() {
        String msgId = getIntent().getStringExtra("msgId");
        // -1, the default, means show every article.
        int index = getIntent().getIntExtra("index", -1);
        RetrofitManager.getInstance()
                .createReq(LoginApi.class)
                .getHistoryMsg(msgId)
                .enqueue(new ResponseCallback() {

                    @Override
                    public void onResponseToJSON(Call<ResponseBody> call, JSONObject data) {
                        Gson gson = new Gson();
                        // Gson maps the response JSON onto NotifyBean; a null result leaves the
                        // screen empty.
                        NotifyBean notifyBean = gson.fromJson(data.toString(), NotifyBean.class);
                        if (notifyBean != null) {
                            addContents(notifyBean, index);
                        }
                    }

                    @Override
                    public void onDataError(Call<ResponseBody> call, int code, String msg) {
                        Logger.i(1, "dataError:", code, msg);
                        // A server-reported error still shows the stored copy when one exists;
                        // only with no copy does the user see the code and message.
                        NotifyBean notifyBean = loadMsgFromDb(msgId);
                        if (notifyBean != null) {
                            addContents(notifyBean, index);
                        } else {
                            toastGo("获取详情失败,请稍后重试:" + code + "-" + msg);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.i(1, "fail:" + t.toString());
                        // On network failure the same local fallback applies, with a generic
                        // message when nothing is stored.
                        NotifyBean notifyBean = loadMsgFromDb(msgId);
                        if (notifyBean != null) {
                            addContents(notifyBean, index);
                        } else {
                            toastGo("网络不畅,请稍后重试");
                        }

                    }
                });
    }

    /**
     * Returns null when the database has no entry for the id or its JSON does not match
     * NotifyBean.
     */
    private NotifyBean loadMsgFromDb(String msgId) {
        NotifyDBManager dbManager = new NotifyDBManager(mContext);
        JSONObject jsonObject = dbManager.getMsg(msgId);
        NotifyBean notifyBean = null;
        if (jsonObject != null) {
            try {
                Gson gson = new Gson();
                notifyBean = gson.fromJson(jsonObject.toString(), NotifyBean.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return notifyBean;
    }


    /**
     * Clears the container first, so repeated calls do not stack boxes. Index -1 adds every
     * article with its list position, so only the first hides its top divider. Any other index
     * shows just that article as position 0 and must fall inside the article list.
     */
    private void addContents(NotifyBean notifyBean, int index) {
        mLLayoutContentBox.removeAllViews();
        if (notifyBean.mArticles == null) {
            return;
        }
        if (index == -1) {
            for (int i = 0; i < notifyBean.mArticles.size(); i++) {
                NotifyBean.ArticlesBean articles = notifyBean.mArticles.get(i);
                addItem(articles, i, notifyBean.mCreateTime);
            }
        } else {
            NotifyBean.ArticlesBean articles = notifyBean.mArticles.get(index);
            addItem(articles, 0, notifyBean.mCreateTime);
        }

    }

    @Override
    protected void initListener() {

    }

    /**
     * Inflates without attaching so the box can be filled before addView places it last in the
     * container. Empty title, subtitle or caption rows are removed from layout, but the content is
     * set even when empty.
     */
    private void addItem(NotifyBean.ArticlesBean article, int posIndex, long startTimeMsec) {
        if (article == null) {
            return;
        }
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_notice_details_box, mLLayoutContentBox, false);
        View viewLine = view.findViewById(R.id.line_top);
        viewLine.setVisibility(posIndex == 0 ? View.GONE : View.VISIBLE);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        setTextOrDisable(tvTitle, article.mTitle);

        TextView tvSubTitle = view.findViewById(R.id.tv_subtitle);
        setTextOrDisable(tvSubTitle, article.mSubtitle);

        TextView tvCaption = view.findViewById(R.id.tv_caption);
        setTextOrDisable(tvCaption, article.mCaption);

        TextView tvContent = view.findViewById(R.id.tv_content);
        tvContent.setText(article.mContent);

        FlexboxLayout flexBox = view.findViewById(R.id.flex_marks);
        setMarks(flexBox, article.mMarks);

        mLLayoutContentBox.addView(view);
    }

    private void addItem(String title, String content) {
        NotifyBean.ArticlesBean article = new NotifyBean.ArticlesBean();
        article.mTitle = title;
        article.mContent = content;
        addItem(article, 0, -1);
    }

    /**
     * A null or empty list returns before clearing, leaving the flex box as inflated. Each mark
     * gets a background built from 15dp in pixels and its color. The color is colorPrimary when
     * the string is empty; otherwise it comes from Color.parseColor, which throws
     * IllegalArgumentException for a string it cannot parse.
     */
    private void setMarks(FlexboxLayout flexBox, List<NotifyBean.ArticleMarkBean> marksBeans) {
        if (marksBeans == null || marksBeans.size() == 0) {
            return;
        }
        flexBox.removeAllViews();
        for (int i = 0; i < marksBeans.size(); i++) {
            NotifyBean.ArticleMarkBean markBean = marksBeans.get(i);
            TextView viewMark = (TextView) getLayoutInflater().inflate(R.layout.layout_details_mark, flexBox, false);
            viewMark.setText(markBean.text);
            int color;
            if (TextUtils.isEmpty(markBean.color)) {
                color = ContextCompat.getColor(mContext, R.color.colorPrimary);
            } else {
                color = Color.parseColor(markBean.color);
            }
            RoundShapeDrawable drawable = new RoundShapeDrawable(DifViewUtils.dp2px(mContext, 15), color);
            viewMark.setBackground(drawable);
            flexBox.addView(viewMark);
        }

    }

    private void setTextOrDisable(TextView view, String text) {
        setTextOrDisable(view, text, false);
    }

    /**
     * Empty or null text hides the view: INVISIBLE keeps its space for flex box rows, while GONE
     * collapses it. The two-argument form always collapses.
     */
    private void setTextOrDisable(TextView view, String text, boolean justHideInFlexbox) {
        if (view == null) {
            return;
        }
        if (TextUtils.isEmpty(text)) {
            if (justHideInFlexbox) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    @Override
    protected void loadData() {

    }

    @Override
    public void handleMessage(Message msg) {

    }
}
