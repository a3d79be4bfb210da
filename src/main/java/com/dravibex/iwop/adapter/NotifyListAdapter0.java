/*
 * Shows NotifyBean items in a RecyclerView where each row holds one view per article. A date
 * header appears when the day changes, and a "warning" template adds the month and day to the time
 * and shows coloured mark chips. getItemViewType encodes the article count as count + 10, and
 * onCreateViewHolder decodes it to build a row with exactly that many article views.
 * onBindViewHolder then fills those views, so a holder is reused only for items with the same
 * article count. Clicks on an article view reach the registered OnItemClickListener with the item
 * position and the article index.
 */
package com.dravibex.iwop.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.generallibrary.utils.DifDateUtils;
import com.google.android.flexbox.FlexboxLayout;
import com.dravibex.iwop.R;
import com.dravibex.iwop.models.NotifyBean;
import com.dravibex.iwop.widget.RoundShapeDrawable;

import java.util.List;

public class NotifyListAdapter0 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<NotifyBean> mList;
    private final Context mContext;
    private final String mTemplate;

    private OnItemClickListener mOnItemClickListener;

    public NotifyListAdapter0(Context context, List<NotifyBean> list, String template) {
        // A null template becomes "" because a switch on a null String throws
        // NullPointerException. Any value other than "warning" selects the normal layout and
        // binding.
        this.mTemplate = template == null ? "" : template;
        this.mContext = context;
        this.mList = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View viewNotify = LayoutInflater.from(mContext).inflate(R.layout.item_notify, viewGroup, false);
        ArticleHolder vh = new ArticleHolder(viewNotify);
        // Decodes the view type: 3 articles give type 13 and 3 article views. Type 10 (an empty
        // list) and type 0 (a null bean or list) give a zero or negative count, so no article
        // views are added.
        int wantingChildCount = i - 10;
        if (wantingChildCount > 0) {
            for (int j = 0; j < wantingChildCount; j++) {
                View viewArticle;
                // The layout chosen here must carry the view ids that the matching bind method
                // looks up in onBindViewHolder, such as flex_marks on the warning branch.
                switch (mTemplate) {
                    case "warning":
                        viewArticle = LayoutInflater.from(mContext).inflate(R.layout.item_notify_article_warning, (ViewGroup) viewNotify, false);
                        break;
                    default:
                        viewArticle = LayoutInflater.from(mContext).inflate(R.layout.item_notify_article, (ViewGroup) viewNotify, false);
                        break;
                }
                ((ViewGroup) viewNotify).addView(viewArticle);
            }
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, int i) {
        if (vh instanceof ArticleHolder) {
            // The first child of the row is not an article, so the article count is one less than
            // the child count, and article j sits at child j + 1.
            int childCount = ((ViewGroup) vh.itemView).getChildCount() - 1;

            //判断是不是新的一天
            boolean isNewDay = i == 0;
            // Later items compare their month and day with the previous item. "0312" followed by
            // "0313" differ, so the full date is shown. Two items on "0313" hide the second
            // header.
            if (i > 0) {
                String dateLast = DifDateUtils.unixTimestampToDate(mList.get(i - 1).mCreateTime, "MMdd");
                String dateCurrent = DifDateUtils.unixTimestampToDate(mList.get(i).mCreateTime, "MMdd");
                isNewDay = !dateLast.equals(dateCurrent);
            }
            TextView tvDate = ((ViewGroup) vh.itemView).findViewById(R.id.tv_notify_date);
            if (isNewDay) {
                tvDate.setVisibility(View.VISIBLE);
                tvDate.setText(DifDateUtils.unixTimestampToDate(mList.get(i).mCreateTime, "yyyy年MM月dd日"));
            } else {
                tvDate.setVisibility(View.GONE);
            }

            for (int j = 0; j < childCount; j++) {
                if (mList.get(i).mArticles.size() >= j - 1) {
                    NotifyBean.ArticlesBean articlesBean = mList.get(i).mArticles.get(j);
                    View v = ((ViewGroup) vh.itemView).getChildAt(j + 1);

                    TextView tvTitle = v.findViewById(R.id.tv_title);
                    TextView tvSubTitle = v.findViewById(R.id.tv_sub_title);
                    if (TextUtils.isEmpty(articlesBean.mTitle)) {
                        tvSubTitle.setVisibility(View.VISIBLE);
                        tvTitle.setVisibility(View.GONE);
                        tvSubTitle.setText(articlesBean.mSubtitle);
                    } else {
                        tvSubTitle.setVisibility(View.GONE);
                        tvTitle.setVisibility(View.VISIBLE);
                        tvTitle.setText(articlesBean.mTitle);
                    }
                    TextView tvAlert = v.findViewById(R.id.tv_alert);
                    tvAlert.setText(articlesBean.mContent);

                    // The adapter position is read at bind time and captured by the listener,
                    // which replaces any listener from an earlier bind of this view.
                    setItemClick(v, vh.getAdapterPosition(), j);

                    // Title, subtitle and content are shared by both templates and are set above.
                    // This switch adds only the template-specific dot, time and marks.
                    switch (mTemplate) {
                        case "warning":
                            bindWarning(v, mList.get(i), articlesBean);
                            break;
                        default:
                            bindNormal(v, mList.get(i), articlesBean);
                            break;
                    }
                }
            }
        }
    }

    private void bindNormal(View v, NotifyBean notifyBean, NotifyBean.ArticlesBean articlesBean) {
        View dot = v.findViewById(R.id.dot_unread);
        // Any mState other than 0 shows the unread dot.
        dot.setVisibility(notifyBean.mState == 0 ? View.GONE : View.VISIBLE);

        TextView tvTime = v.findViewById(R.id.tv_time);
        // Normal rows show only the hour and minute, while bindWarning also shows the month and
        // day.
        String dateString = DifDateUtils.unixTimestampToDate(notifyBean.mCreateTime, "HH:mm");
        tvTime .setText(dateString);
    }

    private void bindWarning(View v, NotifyBean notifyBean, NotifyBean.ArticlesBean articlesBean) {
        View dot = v.findViewById(R.id.dot_unread);
        dot.setVisibility(notifyBean.mState == 0 ? View.GONE : View.VISIBLE);

        setMarks(v, articlesBean.mMarks);

        TextView tvTime = v.findViewById(R.id.tv_time);
        String dateString = DifDateUtils.unixTimestampToDate(notifyBean.mCreateTime, "MM月dd日 HH:mm");
        tvTime .setText(dateString);
    }

    private void setMarks(View v, List<NotifyBean.ArticleMarkBean> marks) {
        // A recycled row may still show an earlier article's marks, so the flexbox is cleared
        // first, also when there are no marks.
        FlexboxLayout flexBox = v.findViewById(R.id.flex_marks);
        flexBox.removeAllViews();
        if (marks == null || marks.size() == 0) {
            return;
        }

        // Mark sizes are given in dp and converted with the screen density. A reported density of
        // 0 falls back to 2 so that the sizes do not collapse to zero.
        float densityScale = v.getContext().getResources().getDisplayMetrics().density;
        if (densityScale == 0) {
            densityScale = 2;
        }

        for (NotifyBean.ArticleMarkBean markBean : marks) {
            TextView viewMark = new TextView(v.getContext());
            FlexboxLayout.LayoutParams lp = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT,
                    FlexboxLayout.LayoutParams.WRAP_CONTENT);
            // The 2dp margin is rounded to the nearest pixel: at density 3 it is (int) 6.5 = 6 px.
            // The corner radius and padding below are truncated instead, so 8dp at density 2.625
            // gives 21 px.
            int margin = (int) (2 * densityScale + 0.5f);
            lp.setMargins(margin, margin, margin, margin);
            viewMark.setLayoutParams(lp);

            int color;
            // An empty or null colour falls back to colorPrimary. Any other value goes to
            // Color.parseColor, which throws IllegalArgumentException for a string it cannot
            // parse, such as one without a leading '#'.
            if (TextUtils.isEmpty(markBean.color)) {
                color = ContextCompat.getColor(v.getContext(), R.color.colorPrimary);
            } else {
                color = Color.parseColor(markBean.color);
            }

            RoundShapeDrawable boxDrawable = new RoundShapeDrawable(
                    (int) (4 * densityScale), color);
            viewMark.setBackground(boxDrawable);

            viewMark.setText(markBean.text);
            viewMark.setTextColor(Color.WHITE);
            // setTextSize(float) takes scaled pixels, so the chip text follows the user's font
            // scale.
            viewMark.setTextSize(13);
            viewMark.setPadding((int) (8 * densityScale),(int) (4 * densityScale),
                    (int) (8 * densityScale), (int) (4 * densityScale));

            flexBox.addView(viewMark);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Adding 10 to the article count keeps every real count apart from type 0, which is used
        // when the bean or its list is null. For example, 2 articles give type 12.
        NotifyBean notifyBean = mList.get(position);

        int viewType = 0;
        if (notifyBean != null && notifyBean.mArticles != null) {
            viewType = notifyBean.mArticles.size() + 10;
        }

        return viewType;
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    private class ArticleHolder extends RecyclerView.ViewHolder {
        public ArticleHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * mOnItemClickListener is read when the click happens, not at bind time, so a listener set
     * after the rows are bound still receives clicks. While it is null, clicks are ignored.
     */
    private void setItemClick(View v, final int position, final int index) {
        //设置监听
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, position, index);
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        /**
         * articleIndex is the index of the article within the item, passed from setItemClick.
         */
        void onItemClick(View view, int position, int articleIndex);
    }
}
