/*
 * Checks the reply parser the screens share: it returns a two-element array of the code and the
 * content as text, whatever JSON type the content has.
 */
package cn.drateria.edao.doctor.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParentActivityTest {

    /** Every reply is split into {code, content}; the screens parse the content text again. */
    @Test
    public void replySplitsIntoCodeAndContentText() throws Exception {
        // A string comes back unquoted, objects and arrays come back as compact JSON, and a number
        // comes back as its digits.
        assertArrayEquals(new String[]{"S0000", "ok"},
                ParentActivity.parseJsonContent("{\"code\":\"S0000\",\"content\":\"ok\"}"));
        assertArrayEquals(new String[]{"S0000", "{\"uid\":\"d1\",\"age\":3}"},
                ParentActivity.parseJsonContent("{\"code\":\"S0000\",\"content\":{\"uid\":\"d1\",\"age\":3}}"));
        assertArrayEquals(new String[]{"S0000", "[{\"a\":1},2]"},
                ParentActivity.parseJsonContent("{\"code\":\"S0000\",\"content\":[{\"a\":1},2]}"));
        assertArrayEquals(new String[]{"E0001", "12"},
                ParentActivity.parseJsonContent("{\"code\":\"E0001\",\"content\":12}"));
        // A reply without content, or one that is not JSON at all, must throw JSONException.
        for (String bad : new String[]{"{\"code\":\"S0000\"}", "<html>502</html>"}) {
            try {
                ParentActivity.parseJsonContent(bad);
                fail(bad);
            } catch (JSONException expected) {
            }
        }
    }
}
