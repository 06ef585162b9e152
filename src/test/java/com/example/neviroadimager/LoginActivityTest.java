/*
 * Checks the three ways a login on the login screen ends, against the ServerStandIn servers.
 * E-mail and password open MainActivity. The token kept from that login opens it on the next start
 * with no input. A wrong password leaves the screen with a toast. mainActivityStartedBy waits for
 * the started intent and also requires that the screen finished itself.
 */
package com.example.neviroadimager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Before
    public void startStandIns() throws Exception {
        // Each test calls this, but only the first call starts the servers.
        Host.startStandIns();
    }

    private Intent mainActivityStartedBy(LoginActivity activity) throws InterruptedException {
        Intent intent = Host.nextStartedBy(activity);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return intent;
    }

    @Test
    public void emailAndPasswordOpenMainActivityWithUserIdAndToken() throws Exception {
        Intent intent = mainActivityStartedBy(Host.logIn("testaaja@example.com", "tie2024"));
        // The userId extra carries the server's id for the account as a string.
        assertEquals("1002", intent.getStringExtra("userId"));
        assertNotNull(intent.getStringExtra("token"));
    }

    @Test
    public void keptTokenOpensMainActivityAtStart() throws Exception {
        // The first login leaves its token in the "login" preferences, and the second
        // LoginActivity below reads it there during its creation.
        String token = mainActivityStartedBy(Host.logIn("kuljettaja@example.com", "salasana1")).getStringExtra("token");

        // The next start logs in with the kept token, which the stand-in checks.
        Intent intent = mainActivityStartedBy(Robolectric.setupActivity(LoginActivity.class));
        assertEquals("1001", intent.getStringExtra("userId"));
        assertEquals(token, intent.getStringExtra("token"));
    }

    @Test
    public void wrongPasswordShowsItsToastAndStays() throws Exception {
        LoginActivity activity = Host.logIn("kuljettaja@example.com", "väärä");
        // The toast follows the server's answer, so the test waits for it rather than reading at
        // once.
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sähköposti/salasana väärin", ShadowToast.getTextOfLatestToast());
        // No started intent and no finishing together show the form stays open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
