/*
 * Runs LoginDataSource under Robolectric and checks its three outcomes: an e-mail and password
 * give a Success with the user id and a token; that token alone gives the same user and token
 * back; and a wrong password, an unknown token or a down server give an Error with a fixed
 * message. Host.startStandIns runs before every test, and login() runs one request and then blocks
 * until the after-function has stored an answer.
 */
package com.example.neviroadimager.data;

import static org.junit.Assert.assertEquals;

import com.example.neviroadimager.Host;
import com.example.neviroadimager.data.model.LoggedInUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginDataSourceTest {
    private Result<LoggedInUser> result;

    @Before
    public void startStandIns() throws Exception {
        Host.startStandIns();
    }

    private Result<LoggedInUser> login(String... params) throws InterruptedException {
        // Cleared first, so that Host.until waits for this call's answer and not for one left over
        // from an earlier login in the same test.
        result = null;
        LoginDataSource dataSource = new LoginDataSource();
        dataSource.setAfterFunction(answer -> result = answer);
        dataSource.execute(params);
        Host.until(() -> result != null);
        return result;
    }

    @Test
    public void emailAndPasswordGiveUserAndToken_andTheTokenGivesTheProfile() throws Exception {
        Result.Success<LoggedInUser> login = (Result.Success<LoggedInUser>) login("Kuljettaja@example.com", "salasana1");
        assertEquals("1001", login.getData().getUserId());

        // With one argument the call is given only the token that the first login returned, which
        // the test expects to give back the same user.
        Result.Success<LoggedInUser> profile = (Result.Success<LoggedInUser>) login(login.getToken());
        assertEquals("1001", profile.getData().getUserId());
        assertEquals(login.getToken(), profile.getToken());
    }

    @Test
    public void wrongPasswordAndUnknownTokenAreRefused() throws Exception {
        assertEquals("Sähköposti/salasana väärin", ((Result.Error) login("kuljettaja@example.com", "tie2024")).getError());
        // An unknown token gives an Error whose message is empty, unlike the fixed message for a
        // wrong password.
        assertEquals("", ((Result.Error) login("not-a-token")).getError());
    }

    @Test
    public void noServerIsAConnectionError() throws Exception {
        Host.whileDown(Host.server, () ->
                assertEquals("Yhteys virhe", ((Result.Error) login("kuljettaja@example.com", "salasana1")).getError()));
    }
}
