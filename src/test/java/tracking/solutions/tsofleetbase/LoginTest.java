/*
 * Signs in through the Login screen and checks both outcomes. An accepted pair opens MainActivity
 * and writes the session to the default shared preferences. A refused or incomplete pair keeps the
 * user on Login with a toast. tryLogin fills the fields, taps the login menu item and waits for a
 * toast, so it suits only attempts expected to fail.
 */
package tracking.solutions.tsofleetbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import general.Registry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.Host;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    @Test
    public void goodPairStoresSessionAndOpensMainScreen() throws Exception {
        Activity main = Host.signIn("dispatch", "fleet2024");
        assertEquals(MainActivity.class, main.getClass());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
        // The dispatch account maps to user 101 in company 7.
        assertEquals(101, sp.getInt("UserID", -1));
        assertEquals(7, sp.getInt("CompanyID", -1));
        assertTrue(sp.getBoolean("LoggedIn", false));
        // The stored token must equal the one the Registry holds in memory, so both copies of the
        // session agree.
        assertEquals(sp.getString("Token", ""), Registry.GetInstance().GetAttributeAsString("Token"));
        assertFalse("Remember off keeps no password", sp.contains("Pwd"));
    }

    private Login tryLogin(String user, String password) throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.editLogin)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        shadowOf(login).clickMenuItem(R.id.loginButton);
        // Returns only once a toast has appeared, the signal a failed attempt gives.
        Host.waitFor(() -> Host.lastToast() != null);
        return login;
    }

    @Test
    public void refusedPairShowsServerMessageAndEmptyFieldAsksForBoth() throws Exception {
        Login login = tryLogin("dispatch", "wrong");
        assertEquals("The user name or password is incorrect.", Host.lastToast());
        // A refused pair must start no activity.
        assertNull(shadowOf(login).getNextStartedActivity());

        // An empty password yields the app's own validation text instead of a server message.
        tryLogin("dispatch", "");
        assertEquals(login.getString(R.string.user_validate_info), Host.lastToast());
    }
}
