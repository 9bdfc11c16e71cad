/*
 * Checks the login records that AloneLoginDataManager keeps on the device. Before each test one
 * blocking transaction writes three records: ids 1, 2 and 3 with times 100, 300 and 200, where 2
 * and 3 share a phone number. The tests read them back through blocking observables and check
 * ordering by time, clearing of token and password, removal by phone, rollback of a failed
 * transaction, and reading a record from the older shared store.
 */
package com.alritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alritra.alonesdk.internal.data.local.AloneLoginData;
import com.alritra.alonesdk.internal.data.local.AloneLoginDataWrapper;
import com.alritra.alonesdk.internal.data.local.legacy.DataManager;
import com.alritra.alonesdk.internal.data.local.legacy.LocalLoginData;
import com.alritra.alonesdk.internal.data.local.legacy.SharedLoginDataWrapper;
import com.alritra.alonesdk.internal.login.AloneLoginDataManager;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Login records kept on the device (AloneLoginDataManager over the Realm stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {
    private final AloneLoginDataManager data = AloneLoginDataManager.get();

    @Before
    public void records() {
        // execTransactionBlocking returns whether the block committed, and asserting it makes the
        // seeding fail loudly instead of leaving tests with missing records.
        assertTrue(data.execTransactionBlocking(realm -> {
            realm.copyToRealmOrUpdate(record("1", "t1", "13800000001", 100));
            realm.copyToRealmOrUpdate(record("2", "t2", "13800000002", 300));
            realm.copyToRealmOrUpdate(record("3", "t3", "13800000002", 200));
        }));
    }

    @Test
    public void newestRecordComesFirst() {
        // Record 2 has the largest time (300), so getLast returns it even though it was written
        // second. The JSON from getLoginDataSync(true) likewise starts with it.
        assertEquals("2", data.getLast().toBlocking().first().getId());
        assertEquals("t3", data.findById("3").toBlocking().first().getToken());
        // An unknown id gives the shared EMPTY wrapper, not null or an error.
        assertSame(AloneLoginDataWrapper.EMPTY, data.findById("9").toBlocking().first());
        assertTrue(data.getLoginDataSync(true).startsWith("[{\"id\":\"2\""));
    }

    @Test
    public void cleaningKeepsTheRecord() {
        // cleanToken takes a token value while cleanPwd takes a record id. Each clears one field
        // to the empty string and leaves the other field and the record in place.
        data.cleanToken("t2");
        data.cleanPwd("1");
        AloneLoginDataWrapper two = data.findById("2").toBlocking().first();
        assertEquals("", two.getToken());
        assertEquals("pwd2", two.getPwd());
        assertEquals("", data.findById("1").toBlocking().first().getPwd());
        assertEquals("t1", data.findById("1").toBlocking().first().getToken());
    }

    @Test
    public void removalTakesEveryRecordOfThePhone() {
        // Both records with this phone go at once (ids 2 and 3), leaving only record 1. The first
        // call reports code 0; a repeat with nothing left to match reports 1.
        assertEquals(0, data.removeLoginData("13800000002").toBlocking().first().getCode());
        assertEquals(1, data.getAll().toBlocking().first().size());
        assertEquals(1, data.removeLoginData("13800000002").toBlocking().first().getCode());
    }

    @Test
    public void failedTransactionIsReported() {
        // The block throws after its write, so the whole transaction is rolled back and reported
        // as false, and record 4 is never found.
        assertTrue(!data.execTransactionBlocking(realm -> {
            realm.copyToRealmOrUpdate(record("4", "t4", "13800000004", 400));
            throw new IllegalStateException("broken");
        }));
        assertSame(AloneLoginDataWrapper.EMPTY, data.findById("4").toBlocking().first());
    }

    @Test
    public void sharedRecordFromOlderVersions() {
        // The shared store is still empty, so getSharedLast gives the shared EMPTY wrapper.
        assertSame(SharedLoginDataWrapper.EMPTY, data.getSharedLast().toBlocking().first());
        // Writes straight into the shared Realm config, and closes the instance before reading
        // back through the manager.
        Realm realm = Realm.getInstance(DataManager.get().getSharedConfig());
        realm.executeTransaction(r -> {
            LocalLoginData old = new LocalLoginData();
            old.setUserId("42");
            old.setToken("old");
            r.copyToRealmOrUpdate(old);
        });
        realm.close();
        assertEquals("old", data.getSharedLast().toBlocking().first().getToken());
    }

    /**
     * The password is "pwd" plus the id, so pwd2 belongs to record 2.
     */
    private static AloneLoginData record(String id, String token, String phone, long time) {
        AloneLoginData d = new AloneLoginData();
        d.setId(id);
        d.setToken(token);
        d.setPwd("pwd" + id);
        d.setPhone(phone);
        d.setLoginType("mobile_sms");
        d.setPkName("com.alritra.zyycs");
        d.setTime(time);
        return d;
    }
}
