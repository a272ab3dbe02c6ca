/*
 * Robolectric tests of the StorageUtils singleton, which keeps merit counts per club and a uid in
 * the app's SharedPreferences.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunSeedsTheClubsAndAddMeritIsSavedForKnownClubsOnly() {
        StorageUtils storage = StorageUtils.getInstance();
        storage.init(context);
        Map<Integer, Integer> merits = storage.getMeritMap();
        // The first init seeds 32 clubs, key 31 among them, each at zero, and stores a value under
        // sp_data in the world_cup preferences.
        assertEquals(32, merits.size());
        assertEquals(Integer.valueOf(0), merits.get(31));
        assertNotNull(context.getSharedPreferences("world_cup", Context.MODE_PRIVATE).getString("sp_data", null));

        storage.addMerit(context, 5);
        storage.addMerit(context, 5);
        // 32 is not one of the seeded clubs, so this call is expected to save nothing.
        storage.addMerit(context, 32);
        // Init again to reload from the preferences; club 5 then reads 2, which shows that both
        // merits were saved.
        storage.init(context);
        assertEquals(Integer.valueOf(2), storage.getMeritMap().get(5));
        assertFalse(storage.getMeritMap().containsKey(32));
        assertEquals(32, storage.getMeritMap().size());
    }

    @Test
    public void uidIsMadeOnceAndKept() {
        String uid = StorageUtils.getInstance().getUid(context);
        assertFalse(uid.isEmpty());
        assertEquals(uid, StorageUtils.getInstance().getUid(context));
    }
}
