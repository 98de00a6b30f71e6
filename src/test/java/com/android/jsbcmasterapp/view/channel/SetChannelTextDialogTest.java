/*
 * Drives SetChannelTextDialog through its grid of user channels and its grid of other channels,
 * catching its two local broadcasts. A tap outside edit mode broadcasts action 100 with the tapped
 * index and closes the dialog. In edit mode, taps move channels between the grids and a drag
 * reorders them. Leaving edit mode then saves the order through ChannelManage and broadcasts the
 * update action. The last part checks that removing channels stops at five, with a toast.
 */
package com.android.jsbcmasterapp.view.channel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.GridView;

import com.android.jsbcmasterapp.R;
import com.android.jsbcmasterapp.application.MyApplication;
import com.android.jsbcmasterapp.model.ChannelItem;
import com.android.jsbcmasterapp.sort.ChannelManage;
import com.android.jsbcmasterapp.view.SetChannelTextDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetChannelTextDialogTest {
    /**
     * Every broadcast caught by either registration, in arrival order: index 0 is the tap, index 1
     * the update.
     */
    private final List<Intent> received = new ArrayList<>();

    @Test
    public void tapSelectsAndEditingIsStored() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        lbm.registerReceiver(receiver, new IntentFilter("com.android.jsbcmasterapp.localbroadcast_action"));
        // One receiver serves both actions, so the list's order shows which came first.
        lbm.registerReceiver(receiver, new IntentFilter("com.android.jsbcmasterapp.fragment.update_channel_action"));

        // a tap outside edit mode sends action 100 with the index and closes
        SetChannelTextDialog dialog = show(activity);
        DragGridView grid = dialog.findViewById(R.id.m_gridchannel);
        // With a null view, the item listener gets position 2 and id 2.
        grid.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, received.get(0).getIntExtra("action", 0));
        assertEquals(2, received.get(0).getIntExtra("index", -1));
        assertFalse(dialog.isShowing());

        // edit: move channel 1 to the others, add the first other, drag 5 onto 2, leave edit mode
        dialog = show(activity);
        grid = dialog.findViewById(R.id.m_gridchannel);
        GridView more = dialog.findViewById(R.id.gridViewMore);
        dialog.findViewById(R.id.edit).performClick();
        // Tapping position 1 moves that channel to the other grid, then tapping item 0 of the
        // other grid adds it to the user channels.
        grid.performItemClick(null, 1, 1);
        more.performItemClick(null, 0, 0);
        grid.performItemClick(null, 0, 0); // the first stays
        // Idles so the grid has laid out its children before startDrag and getChildAt read them.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(grid.startDrag(5));
        View target = grid.getChildAt(2);
        // Dropping at the centre of the third child makes position 2 the target of the drag.
        grid.stopDrag(target.getLeft() + target.getWidth() / 2, target.getTop() + target.getHeight() / 2);
        dialog.findViewById(R.id.edit).performClick();
        // Saving may end off the main thread, so this polls up to 200 times, 10 ms apart, idling
        // the looper, until the second broadcast arrives.
        for (int i = 0; i < 200 && received.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("com.android.jsbcmasterapp.fragment.update_channel_action", received.get(1).getAction());
        List<String> expected = Arrays.asList("推荐", "本地", "财经", "视频", "直播", "问政");
        // The saved order, read back through ChannelManage on the app's shared database helper.
        assertEquals(expected, names(ChannelManage.getManage(MyApplication.helper).getUserChannel()));
        // Index 5 of the other channels holds "要闻", which is absent from the saved user list.
        assertEquals("要闻", ChannelManage.getManage(MyApplication.helper).getOtherChannel().get(5).getName());

        // fewer than five is refused
        dialog.dismiss();
        dialog = show(activity);
        grid = dialog.findViewById(R.id.m_gridchannel);
        dialog.findViewById(R.id.edit).performClick();
        // Six channels remain after the save, so a second removal would leave four; it is refused,
        // five stay and the toast asks to keep at least five.
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 1, 1);
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals("至少保留5个栏目哦", ShadowToast.getTextOfLatestToast());
    }

    private SetChannelTextDialog show(Activity activity) {
        SetChannelTextDialog dialog = new SetChannelTextDialog(activity);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static List<String> names(List<ChannelItem> list) {
        List<String> names = new ArrayList<>();
        for (ChannelItem item : list) names.add(item.getName());
        return names;
    }
}
