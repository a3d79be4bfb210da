/*
 * Checks the notification tab, its message lists and message details against the stub server.
 * openNotifications signs in on the first tenant, opens MainActivity on the notification tab and
 * waits for the second group row, so every test starts with both groups bound. Rows are reached
 * through RecyclerView view holders, which exist only for rows that are laid out, hence the null
 * check in row and the waits around it. Read state is checked on the server through readMessages
 * for user 1001, and the offline test also checks the local notification cache.
 */
package com.dravibex.iwop.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravibex.iwop.AppHost;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.NoticeDetailsActivity;
import com.dravibex.iwop.activity.NotifyGroupActivity;
import com.dravibex.iwop.activity.NotifyListActivity;
import com.dravibex.iwop.activity.PageActivity;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.NotifyCacheHandler;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.umeng.message.PushAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
public class MainNotifyTest {
    /**
     * Message ids as the stub server issues them; tests match them against the ids the server
     * records as read and against the lastId paging parameter.
     */
    private static final String MSG_101 = "1700000000101", MSG_102 = "1700000100102", MSG_201 = "1700000200201";
    private Server server;
    private MainActivity main;
    private RecyclerView groups;

    @Before
    public void openNotifications() throws Exception {
        server = AppHost.startServer();
        UserManager.getInstance().update().tenantId(1).apply();
        AppHost.signIn("zhangsan", "Passw0rd");
        AppSettingManager.getInstance().saveUpdateNoticeTime(System.currentTimeMillis());
        MainActivity.actionStart(Robolectric.buildActivity(Activity.class).setup().get(), false, "一号项目部", null);
        main = AppHost.next(MainActivity.class);
        main.findViewById(R.id.navigation_notify).performClick();
        groups = main.findViewById(R.id.rv_simple);
        AppHost.waitFor(() -> row(groups, 1) != null);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // callers wait instead of failing on a missing row.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // SwipeRefreshLayout has no public trigger, so the private listener is read by reflection
        // and fired as a pull-down would fire it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private RecyclerView openGroup(int position) {
        // Opens the group at this position and returns its list once the adapter has items and the
        // first row is laid out.
        row(groups, position).performClick();
        NotifyListActivity list = AppHost.next(NotifyListActivity.class);
        RecyclerView messages = list.findViewById(R.id.rv_simple);
        AppHost.waitFor(() -> messages.getAdapter().getItemCount() > 0 && row(messages, 0) != null);
        return messages;
    }

    @Test
    public void groupsWithUnreadCountsAndBadges() throws Exception {
        // The first group shows 2 unread and the second 1.
        assertEquals("系统通知", text(row(groups, 0), R.id.tv_group_name));
        assertEquals("2", text(row(groups, 0), R.id.view_notify_dot));
        assertEquals("1", text(row(groups, 1), R.id.view_notify_dot));

        // The tab's badge is the last child of the notify tab view.
        TextView tabBadge = (TextView) ((ViewGroup) main.findViewById(R.id.navigation_notify)).getChildAt(
                ((ViewGroup) main.findViewById(R.id.navigation_notify)).getChildCount() - 1);
        assertEquals(View.GONE, tabBadge.getVisibility());
        // The badge is hidden before any push even though the groups hold unread messages; after a
        // push delivered through the agent it shows 3, which equals the 2 plus 1 above.
        PushAgent.getInstance(main).deliver("{\"msg_id\":\"p1\",\"display_type\":\"notification\",\"body\":{\"title\":\"新任务\",\"text\":\"请处理\",\"custom\":\"\"}}");
        AppHost.waitFor(() -> tabBadge.getVisibility() == View.VISIBLE);
        assertEquals("3", tabBadge.getText().toString());

        // A web page opened from the first app shows the same count in its title badge, and its
        // title item leads to a separate notification groups screen.
        PageActivity.Companion.actionStart(main, AppSettingManager.getInstance().getAppList().get(0), "/apps/web/index.html", "web", "/apps/web/sso", -1);
        PageActivity page = AppHost.next(PageActivity.class);
        TextView titleBadge = page.findViewById(R.id.tv_notify_badge);
        AppHost.waitFor(() -> titleBadge.getText().toString().equals("3"));
        page.findViewById(R.id.f_layout_title_item).performClick();
        NotifyGroupActivity own = AppHost.next(NotifyGroupActivity.class);
        RecyclerView ownGroups = own.findViewById(R.id.rv_simple);
        AppHost.waitFor(() -> row(ownGroups, 1) != null);
        assertEquals("任务提醒", text(row(ownGroups, 1), R.id.tv_group_name));
    }

    @Test
    public void messagesReadOneByOneOrAllAndLoadMore() {
        // At this size the list cannot show both rows at once, so scrolling further can trigger
        // loading more.
        RuntimeEnvironment.setQualifiers("w320dp-h160dp"); // a screen the two messages overflow
        RecyclerView messages = openGroup(0);
        assertEquals(2, messages.getAdapter().getItemCount());
        ((ViewGroup) row(messages, 0)).getChildAt(1).performClick();
        // Child 1 of a message row is the part that opens details; opening the first row is
        // expected to mark MSG_102 read on the server.
        NoticeDetailsActivity details = AppHost.next(NoticeDetailsActivity.class);
        AppHost.waitFor(() -> details.findViewById(R.id.tv_content) != null);
        assertEquals("新版本已发布。", text(details.findViewById(R.id.l_layout_content_box), R.id.tv_content));
        AppHost.waitFor(() -> server.readMessages("1001").contains(MSG_102));

        ((Activity) messages.getContext()).findViewById(R.id.tv_right).performClick();
        // The list screen's right title button marks the whole group read, which sends the
        // remaining MSG_101.
        AppHost.waitFor(() -> server.readMessages("1001").contains(MSG_101));

        // Scrolling past the end asks for older history with MSG_101, the oldest id shown, as
        // lastId; the count staying at 2 means nothing older came back.
        messages.scrollBy(0, 2000);
        AppHost.waitFor(() -> server.requests().stream().anyMatch(r -> r.contains("history-messages") && r.contains("lastId=" + MSG_101)));
        assertEquals(2, messages.getAdapter().getItemCount());
        // After marking all read, the second row's unread dot is hidden.
        assertEquals(View.GONE, ((ViewGroup) row(messages, 1)).getChildAt(1).findViewById(R.id.dot_unread).getVisibility());
    }

    @Test
    public void offlineDetailsFromDatabaseAndReadsSentLater() throws Exception {
        RecyclerView messages = openGroup(0);
        // With the server stopped, details come from the local database, and marking all read is
        // kept in the notify cache instead of being sent.
        server.stop();
        ((ViewGroup) row(messages, 1)).getChildAt(1).performClick();
        NoticeDetailsActivity details = AppHost.next(NoticeDetailsActivity.class);
        AppHost.waitFor(() -> details.findViewById(R.id.tv_content) != null);
        assertEquals("欢迎使用移动工作平台。", text(details.findViewById(R.id.l_layout_content_box), R.id.tv_content));
        ((Activity) messages.getContext()).findViewById(R.id.tv_right).performClick();
        AppHost.waitFor(() -> NotifyCacheHandler.create(main).getGroupAllReadFlag().length() > 0);

        // After signing in to a new server, a pull on the groups list is expected to send the
        // cached reads for both messages and hide the group's unread badge.
        server = AppHost.startServer();
        AppHost.signIn("zhangsan", "Passw0rd");
        pull((SwipeRefreshLayout) groups.getParent());
        AppHost.waitFor(() -> server.readMessages("1001").containsAll(new HashSet<>(Arrays.asList(MSG_101, MSG_102))));
        AppHost.waitFor(() -> row(groups, 0) != null && row(groups, 0).findViewById(R.id.view_notify_dot).getVisibility() == View.GONE);
    }

    @Test
    public void warningRowsWithShortIdsShowOnlyTheirOwnMarks() {
        NotifyListActivity.actionStartForResult(main, 3, "alarm", "warning", 1); // ids "302", "301": no marks, one mark
        RecyclerView messages = AppHost.next(NotifyListActivity.class).findViewById(R.id.rv_simple);
        AppHost.waitFor(() -> row(messages, 1) != null);
        // Row 1 carries one mark; rebinding that same holder to row 0 must leave no marks, so a
        // recycled row keeps nothing from its earlier message.
        RecyclerView.ViewHolder marked = messages.findViewHolderForAdapterPosition(1);
        assertEquals(1, ((ViewGroup) marked.itemView.findViewById(R.id.flex_marks)).getChildCount());
        messages.getAdapter().bindViewHolder(marked, 0); // the row recycled for the message without marks
        assertEquals(0, ((ViewGroup) marked.itemView.findViewById(R.id.flex_marks)).getChildCount());
    }

    @Test
    public void emptyGroupLoadsMoreFromTheNewest() throws Exception {
        // Group 9 holds no messages, so a load-more has no last id to page from.
        NotifyListActivity.actionStart(main, 9, "none");
        SmartRefreshLayout layout = AppHost.next(NotifyListActivity.class).findViewById(R.id.refresh_layout);
        Field listener = SmartRefreshLayout.class.getDeclaredField("mLoadmoreListener"); // the pull-up gesture
        listener.setAccessible(true);
        ((OnLoadmoreListener) listener.get(layout)).onLoadmore(layout);
        // The request must ask for 20 with no lastId, the same as a first page.
        AppHost.waitFor(() -> server.requests().stream().anyMatch(r -> r.contains("group=9") && r.contains("count=20") && !r.contains("lastId")));
    }

    @Test
    public void messageWithUrlOpensPage() {
        // A message in the second group carries a url, so opening it goes to a page at that url
        // and marks MSG_201 read on the server.
        RecyclerView messages = openGroup(1);
        ((ViewGroup) row(messages, 0)).getChildAt(1).performClick();
        PageActivity page = AppHost.next(PageActivity.class);
        assertTrue(page.getIntent().getStringExtra("url").endsWith("/apps/web/index.html?task=201"));
        AppHost.waitFor(() -> server.readMessages("1001").contains(MSG_201));
    }
}
