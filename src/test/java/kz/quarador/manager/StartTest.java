/*
 * Checks the plain startup path with no stubs or preferences set: clicking login must open the
 * main screen, whose document list loads empty. The main activity is built from the intent the
 * login click started, and the footer is read only once it has text.
 */
package kz.quarador.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kz.quarador.manager.activity.LoginActivity;
import kz.quarador.manager.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
    @Test
    public void loginOpensMainScreenWithDocumentList() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnLogin).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        // The started intent must target MainActivity before it is reused to build that screen.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TextView footer = main.findViewById(R.id.footer);
        waitUntil(() -> footer.getText().length() > 0);
        // With nothing loaded, the footer must show zero orders and a zero sum.
        assertEquals("Заказы: 0; Сумма: 0.0", footer.getText().toString());
        assertEquals("1.14", ((TextView) main.findViewById(R.id.tvVersion)).getText().toString());
    }
}
