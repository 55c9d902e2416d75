package tracking.solutions.tsofleetbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import general.Registry;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.Host;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    @Test
    public void goodPairOpensMainScreen() throws Exception {
        Activity main = Host.signIn("dispatch", "fleet2024");
        assertEquals(MainActivity.class, main.getClass());
        Registry r = Registry.GetInstance();
        assertEquals(101, r.GetAttributeAsInt("UserID"));
        Host.settle();
        Host.save(main.getWindow().getDecorView(), new File("target/screen-main.png"));
        System.out.println(Host.texts(main.getWindow().getDecorView()));
    }
}
