/*
 * Exercises ChannelDao's queries on the app's channel table and ChannelManage's reads over that
 * same table. clearFeedTable writes the user channels with selected 1 and the other channels with
 * selected 0. The rows are then read, renamed and deleted through where clauses. The manager reads
 * the rows back, and after clearAll it returns its defaults.
 */
package com.android.jsbcmasterapp.sort;

import android.content.Context;

import com.android.jsbcmasterapp.model.ChannelItem;
import com.android.jsbcmasterapp.utils.db.OpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChannelDaoTest {

    @Test
    public void queriesOnTheRealChannelTable() {
        Context context = RuntimeEnvironment.getApplication();
        ChannelDao dao = new ChannelDao(context);
        // clearAll runs first so rows left by earlier runs on the same database do not change the
        // counts.
        dao.clearAll();
        List<ChannelItem> user = new ArrayList<>(Arrays.asList(new ChannelItem(3, "c", 9, 0), new ChannelItem(1, "a", 9, 0)));
        List<ChannelItem> other = new ArrayList<>(Arrays.asList(new ChannelItem(2, "b", 9, 1)));
        dao.clearFeedTable(user, other);

        // Both user channels come back as selected 1, in the order they were given: c before a.
        List<Map<String, String>> selected = dao.listCache("selected=?", new String[]{"1"});
        assertEquals(2, selected.size());
        assertEquals("c", selected.get(0).get("name"));
        assertEquals("1", selected.get(1).get("orderId"));
        assertEquals("b", dao.viewCache("selected=?", new String[]{"0"}).get("name"));

        // Renames id 1 to A; deleting id 2 then leaves the 2 user rows.
        dao.updateNameById(1, "A");
        assertEquals("A", dao.viewCache("id=?", new String[]{"1"}).get("name"));
        assertTrue(dao.deleteCache("id=?", new String[]{"2"}));
        assertEquals(2, dao.listCache(null, null).size());

        // the manager reads both groups back in their stored order; an empty table gets the defaults
        ChannelManage manage = ChannelManage.getManage(new OpenHelper(context));
        assertEquals(Arrays.asList("c", "A"), names(manage.getUserChannel()));
        // With no unselected rows left, getOtherChannel returns null rather than an empty list.
        assertEquals(null, manage.getOtherChannel());
        dao.clearAll();
        // Once the table is empty, the manager returns its defaults: a first user channel with the
        // fixed name, and 6 other channels.
        assertEquals("推荐", manage.getUserChannel().get(0).getName());
        assertEquals(6, manage.getOtherChannel().size());
    }

    /**
     * Keeps the names in list order, so the comparison checks order as well as contents.
     */
    static List<String> names(List<ChannelItem> list) {
        List<String> names = new ArrayList<>();
        for (ChannelItem item : list) names.add(item.getName());
        return names;
    }
}
