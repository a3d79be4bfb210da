/*
 * Switches a container view laid over a page between a loading spinner, nothing (content shown)
 * and an error or empty-data panel. create() builds a full-size FrameLayout holding a centred
 * spinner. setUp() adds that layer to the root and stores the detail view. Each later
 * setPageState() call then sets the visibility of the root, the detail view, the spinner and the
 * error panel. The error panel is inflated only when first needed, then cached and reused, and its
 * text and click listeners follow the state.
 */
package com.dravibex.iwop.widget;

import android.content.Context;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravibex.iwop.R;

public class PageProgressManager {
    /**
     * Only LOADING and SHOW_CONTENT have their own branches, and every other value, including
     * unlisted ones, shows the error panel. Only NET_ERROR, NEED_LOGIN, NO_DATA and
     * SESSION_FAILURE set a message; JSON_ERROR, INVALIDATE_APP_ID and INVALIDATE_URL show empty
     * text.
     */
    public static final int PAGE_STATE_LOADING = 10;
    public static final int PAGE_STATE_NO_DATA = 22;
    public static final int PAGE_STATE_SHOW_CONTENT = 14;
    public static final int PAGE_STATE_JSON_ERROR = 23;
    public static final int PAGE_STATE_NET_ERROR = 21;
    public static final int PAGE_STATE_NEED_LOGIN = 24;
    public static final int PAGE_STATE_SESSION_FAILURE = 25;
    public static final int PAGE_STATE_INVALIDATE_APP_ID = 26;
    public static final int PAGE_STATE_INVALIDATE_URL = 27;

    private final FrameLayout mViewPrg;
    private View mViewDetail, mViewError;
    private ViewGroup mRootView;
    /**
     * Stays -1 until the first setPageState call.
     */
    private int mPageState = -1;
    /**
     * 0 means "no colour set", so a fully transparent value of 0 can never be applied to the
     * panel.
     */
    private int mBgColor;
    private View[] mViewsOverlay;
    private Context mContext;
    private String mPageSign;
    private View.OnClickListener mErrorClickListener, mViewMoreClickListener;

    /**
     * rootView must be a ViewGroup, otherwise the cast throws ClassCastException. The spinner is
     * 120 by 120 raw pixels, not dp.
     */
    private PageProgressManager(Context context, View rootView, View... viewOverlay) {
        mContext = context;
        mViewsOverlay = viewOverlay;
        mRootView = (ViewGroup) rootView;
        mViewPrg = new FrameLayout(mRootView.getContext());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mViewPrg.setLayoutParams(lp);
        ProgressBar progressBar = new ProgressBar(mRootView.getContext());
        FrameLayout.LayoutParams lpPrg = new FrameLayout.LayoutParams(120, 120);
        lpPrg.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(lpPrg);
        mViewPrg.addView(progressBar);

    }

    public static PageProgressManager create(Context context, View rootView, View... viewOverlay) {
        return new PageProgressManager(context, rootView, viewOverlay);
    }

    public static PageProgressManager create(Context context, View rootView) {
        // An empty overlay array means setUp() skips the Z adjustment.
        return new PageProgressManager(context, rootView, new View[0]);
    }

    /**
     * With no detail view, SHOW_CONTENT only hides the root.
     */
    public PageProgressManager setUp(String pageSign) {
        setUp(pageSign, null);
        return this;
    }

    public PageProgressManager setUp(String pageSign, View viewDetail) {
        mPageSign = pageSign;
        mViewDetail = viewDetail;
        // Must run once before any setPageState. A second call would add mViewPrg to a parent it
        // already has, and addView throws IllegalStateException.
        mRootView.addView(mViewPrg);

        if (mViewsOverlay != null && mViewsOverlay.length > 0) {
            for (View view :
                    mViewsOverlay) {
                // Matches each overlay view's translationZ to the root's, since views with a
                // higher Z draw above lower ones in the same parent.
                view.setTranslationZ(mRootView.getTranslationZ());
            }
        }
        return this;
    }

    public PageProgressManager bgColor(int color) {
        mBgColor = color;
        return this;
    }

    public int getPageState() {
        return mPageState;
    }

    public void setPageState(int pageState) {
        mPageState = pageState;

        switch (pageState) {
            case PAGE_STATE_LOADING:
                // The root must be visible for its spinner to show.
                setRootShow(true);
                if (mViewError != null) {
                    // Animates the panel hiding inside its own parent. That parent is the root
                    // when the panel was inflated here.
                    TransitionManager.beginDelayedTransition((ViewGroup) mViewError.getParent());
                    mViewError.setVisibility(View.GONE);
                }
                TransitionManager.beginDelayedTransition(mRootView);
                mViewPrg.setVisibility(View.VISIBLE);
                break;

            case PAGE_STATE_SHOW_CONTENT:
                // Hides the whole root, so the spinner and panel keep their visibility for the
                // next time the root is shown.
                setRootShow(false);
                if (mViewDetail != null) {
                    mViewDetail.setVisibility(View.VISIBLE);
                }
                break;
            default:
                // The id lookup finds a panel already in the root, whether from its layout or an
                // earlier call. This avoids adding the cached panel a second time.
                if (mRootView.findViewById(R.id.view_page_state_error) == null) {
                    if (mViewError == null) {
                        mViewError = LayoutInflater.from(mViewPrg.getContext()).inflate(R.layout.layout_network_interruption, mRootView, false);
                        // The colour is applied only at inflation, so bgColor() called after the
                        // first error state has no effect.
                        if (mBgColor != 0) {
                            mViewError.setBackgroundColor(mBgColor);
                        }
                        mViewError.setId(R.id.view_page_state_error);
                    }

                    mRootView.addView(mViewError);
                } else {
                    if (mViewError == null) {
                        mViewError = mRootView.findViewById(R.id.view_page_state_error);
                    }
                }

                if (mViewDetail != null) {
                    mViewDetail.setVisibility(View.GONE);
                }
                setRootShow(true);

                String msg = "";
                // The "view more" link is hidden by default, and only NO_DATA with a listener
                // reveals it again.
                TextView tvViewMore = mViewError.findViewById(R.id.tv_walk_around);
                tvViewMore.setVisibility(View.GONE);
                tvViewMore.setOnClickListener(mViewMoreClickListener);

                // Transitions on the root's parent because the root's own visibility may have just
                // changed, so the root must have a parent.
                TransitionManager.beginDelayedTransition((ViewGroup) mRootView.getParent());
                mViewPrg.setVisibility(View.GONE);
                mViewError.setVisibility(View.VISIBLE);
                mViewError.setOnClickListener(mErrorClickListener);
                switch (pageState) {
                    case PAGE_STATE_NET_ERROR:
                        msg = mContext.getString(R.string.page_prg_net_error);
                        break;
                    case PAGE_STATE_NEED_LOGIN:
                        msg = mContext.getString(R.string.page_prg_need_login);
                        break;
                    case PAGE_STATE_NO_DATA:
                        // The page sign is appended to the resource string, and a null sign
                        // appends the text "null".
                        msg = mContext.getString(R.string.page_prg_empty_content) + mPageSign;
                        if (mViewMoreClickListener != null) {
                            tvViewMore.setVisibility(View.VISIBLE);
                        }
                        break;
                    case PAGE_STATE_SESSION_FAILURE:
                        msg = mContext.getString(R.string.page_prg_session_failed);
                        break;
                }

                // States without a case above leave msg as "", which clears any earlier text.
                TextView tvErrorText = mViewError.findViewById(R.id.tv_error_text);
                tvErrorText.setText(msg);
        }

    }

    private void setRootShow(boolean isShow) {
        mRootView.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * The listener is applied at once if the panel exists. Otherwise it is stored and attached
     * when an error state first builds the panel.
     */
    public void setErrorClickListener(View.OnClickListener listener) {
        mErrorClickListener = listener;
        if (mViewError != null) {
            mViewError.setOnClickListener(listener);
        }
    }
}
