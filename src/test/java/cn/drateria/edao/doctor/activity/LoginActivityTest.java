/*
 * Logs in through the login screen against the test server and checks what is saved and started
 * afterwards. loginWith opens a fresh screen for each attempt, so the refused cases do not depend
 * on one another.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.db.UserInfoKeeper;
import cn.drateria.edao.doctor.service.PushService;

public class LoginActivityTest extends ServerTestBase {

    private LoginActivity loginWith(String phone, String password) {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.phone, phone);
        type(login, R.id.password, password);
        click(login, R.id.login);
        return login;
    }

    @Test
    public void loginSavesTheAccountOpensMainAndStartsPush() {
        LoginActivity login = loginWith("13800000000", "123456");
        // The server matches phone 13800000000 and password 123456 to doctor d1, whose token is
        // td1.
        Intent main = awaitStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("td1", new UserInfoKeeper(login).readAccount().getToken());
        assertEquals("d1", new UserInfoKeeper(login).readAccount().getUid());
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(PushService.class.getName(), service.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void badPhoneEmptyPasswordAndWrongPasswordAreRefused() {
        // A five-digit phone and an empty password are refused with toasts read at once; a wrong
        // password is refused by the server, so its toast needs awaitToast.
        loginWith("12345", "123456");
        assertEquals("请输入正确的手机号码", toast());
        loginWith("13800000000", "");
        assertEquals("请输入正确的密码", toast());
        LoginActivity login = loginWith("13800000000", "bad");
        awaitToast("账号或密码错误");
        // After the refusal, the stored account still has no token.
        assertEquals("", new UserInfoKeeper(login).readAccount().getToken());
    }
}
