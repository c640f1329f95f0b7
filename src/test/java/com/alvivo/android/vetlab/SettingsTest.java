/*
 * Checks SettingsActivity with a stored user and catalogue. The name label must equal the names
 * logIn stores, joined by spaces. Logging out must empty the user preferences, remove the local
 * data file and open LoginActivity in a cleared task.
 */
package com.alvivo.android.vetlab;

import static com.alvivo.android.vetlab.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.alvivo.android.vetlab.Utils.DataUtils;
import com.alvivo.android.vetlab.Utils.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void showsUserAndLogsOut() throws Exception {
        logIn("1", "CLIENTE");
        saveCatalogue();
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("Ana Mora Solís", ((TextView) activity.findViewById(R.id.nombreLabel)).getText().toString());

        activity.findViewById(R.id.logoutBtn).performClick();
        assertTrue(new UserPreferences(context()).isEmpty());
        assertNull(DataUtils.getLocalData(context(), "data"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The flag is one bit among the intent's flags, so it is tested with a mask, which still
        // passes when other flags are set.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
