/*
 * Tests RegisterActivity in its two modes, selected by the type extra: 0 registers and 1 resets a
 * password, and both depend on an SMS code the test server stores. sendCode types a phone,
 * requests a code, waits until the button shows a numeric countdown and reads the code from the
 * store. submit fills in the code and password and presses the register button. Reads of
 * server.store synchronize on it so they do not overlap the server's own writes.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.time.Duration;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.db.UserInfoKeeper;
import cn.drateria.edao.doctor.service.PushService;
import server.Store;

public class RegisterActivityTest extends ServerTestBase {

    private static RegisterActivity open(int type) {
        return open(RegisterActivity.class, new Intent(app(), RegisterActivity.class).putExtra("type", type));
    }

    /** Asks for the SMS code of phone and waits for the countdown; the code the server keeps. */
    private String sendCode(RegisterActivity screen, String phone) {
        type(screen, R.id.phone, phone);
        click(screen, R.id.getRandom);
        // The button turning to digits shows the request returned and the countdown began, so the
        // code is in the store by then.
        waitUntil(() -> text(screen, R.id.getRandom).matches("\\d+"));
        synchronized (server.store) {
            return Store.str(server.store.find("sms", "mobile", phone), "code");
        }
    }

    private static void submit(RegisterActivity screen, String code, String password) {
        type(screen, R.id.random, code);
        type(screen, R.id.password, password);
        click(screen, R.id.register);
    }

    private JsonObject user(String phone) {
        synchronized (server.store) {
            return server.store.find("users", "account", phone);
        }
    }

    @Test
    public void registerWithTheSmsCodeLogsIn() {
        RegisterActivity screen = open(0);
        assertEquals("注册", text(screen, R.id.top_tab_title));
        String code = sendCode(screen, "13700000007");
        // Running 61 seconds of the countdown restores the button label, and the code still works
        // afterward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取验证码", text(screen, R.id.getRandom));
        submit(screen, code, "abc123");
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
        // A successful registration also starts PushService.
        assertEquals(PushService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        JsonObject user = user("13700000007");
        assertEquals("abc123", Store.str(user, "password"));
        // The token and uid saved on the device match the new server record.
        assertEquals(Store.str(user, "token"), new UserInfoKeeper(screen).readAccount().getToken());
        assertEquals(Store.str(user, "uid"), new UserInfoKeeper(screen).readAccount().getUid());
    }

    @Test
    public void resetPasswordWithTheSmsCodeThenLogIn() {
        RegisterActivity screen = open(1);
        assertEquals("找回密码", text(screen, R.id.register));
        submit(screen, sendCode(screen, "13800000000"), "654321");
        // Reset mode finishes the screen instead of opening MainActivity.
        waitUntil(screen::isFinishing);
        assertEquals("654321", Store.str(user("13800000000"), "password"));
        // Logging in with the new password proves the reset took effect.
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.phone, "13800000000");
        type(login, R.id.password, "654321");
        click(login, R.id.login);
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void badPhoneEmptyOrWrongCodeAreRefused() {
        RegisterActivity screen = open(0);
        type(screen, R.id.phone, "1380000");
        click(screen, R.id.getRandom);
        // A seven-digit number is refused before any code is sent.
        assertEquals("请输入正确的手机号码", toast());
        sendCode(screen, "13700000007");
        submit(screen, "", "abc123");
        // An empty code is refused right away, while a wrong code needs the server's answer and is
        // awaited.
        assertEquals("请输入正确的验证码", toast());
        submit(screen, "x", "abc123");
        awaitToast("验证码错误");
        // No account is created and the screen stays open.
        assertNull(user("13700000007"));
        assertFalse(screen.isFinishing());
    }
}
