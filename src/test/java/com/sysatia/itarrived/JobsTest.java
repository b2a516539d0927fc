package com.sysatia.itarrived;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.sysatia.itarrived.model.Item;
import com.sysatia.itarrived.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import io.realm.Realm;

/** One short test a job, J1 to J19 of PROJECT.md, through the app as it starts. */
public class JobsTest extends RobolectricBase {

    @Test
    public void j01LogInStoresTheUserAndOpensTheItemList() {
        assertEquals(ItemListActivity.class.getName(), loginAs("alice@example.com").getComponent().getClassName());
        Realm realm = Realm.getDefaultInstance();
        assertEquals("token-alice", realm.where(User.class).findFirst().getToken());
        assertEquals(3, realm.where(Item.class).findAll().size());
    }
}
