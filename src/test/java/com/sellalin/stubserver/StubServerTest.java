package com.sellalin.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sellalin.common.http.XmlHttpTransaction;
import com.sellalin.common.locale.EncryptionUtils;
import com.sellalin.common.response.ElementHandler;
import com.sellalin.xpandedlibrary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The replacement server read through the app's transaction and parser classes. */
@RunWith(RobolectricTestRunner.class)
public class StubServerTest {
    private StubServer server;
    private String base;

    @Before
    public void start() throws Exception {
        server = StubServer.start(0);
        base = "http://127.0.0.1:" + server.port() + "/app/chat/en/1/";
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Runs a request; returns "element.attribute" = value for the nested elements named. */
    private Map<String, String> call(String url, String[][] form, String... names) throws Exception {
        Map<String, String> seen = new HashMap<>();
        CountDownLatch done = new CountDownLatch(1);
        ElementHandler root = null, parent = null;
        for (String name : names) {
            ElementHandler h = new ElementHandler(name) {
                @Override
                public void onElementStart() {
                    for (int i = 0; i < getAttributes().getLength(); i++) {
                        seen.put(getName() + "." + getAttributes().getLocalName(i), getAttributes().getValue(i));
                    }
                }
            };
            if (parent == null) root = h; else parent.addChild(h);
            parent = h;
        }
        XmlHttpTransaction t = new XmlHttpTransaction(RuntimeEnvironment.getApplication()) {
            @Override
            protected void onTransactionCompleted(int code) {
                done.countDown();
            }

            @Override
            protected void onTransactionError(Exception e) {
                done.countDown();
            }
        };
        t.setXmlHandler2(root);
        t.setUrl(url);
        if (form != null) {
            t.setUsePost(true);
            t.setFormParams(Arrays.asList(form));
        }
        t.start2();
        done.await(10, TimeUnit.SECONDS);
        return seen;
    }

    private String[][] registration(String name, String birthday) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        String body = "username=" + name + "&password=secret&device_id=d1&country_iso2=GB&email=" + name
                + "@example.com&birthday=" + birthday + "&gender=m&gender_preference=f";
        return new String[][] { { "e", EncryptionUtils.encrypt(body, true, c.getString(R.string.aes_key), c.getString(R.string.aes_init_vector)) } };
    }

    @Test
    public void registrationIsDecryptedAndStoredThenLogsIn() throws Exception {
        Map<String, String> reply = call(base + "abcde/user/registration", registration("anna", "1990-3-7"),
                "response_body", "response");
        assertEquals("0", reply.get("response.status"));

        Map<String, String> wrong = call(base + "abcde/user/login", new String[][] { { "username", "anna" }, { "password", "nope" } },
                "response_body", "data", "login");
        assertEquals("0", wrong.get("login.status"));
        assertNull(wrong.get("login.token"));

        Map<String, String> login = call(base + "abcde/user/login", new String[][] { { "username", "anna" }, { "password", "secret" } },
                "response_body", "data", "login", "user");
        assertEquals("1", login.get("login.status"));
        assertEquals("anna", login.get("user.profilename"));

        Map<String, String> config = call(base + login.get("login.token") + "/mypage/config", null, "response_body", "data", "user");
        assertEquals("200", config.get("response_body.status"));
        assertEquals(login.get("user.id"), config.get("user.id"));
    }

    @Test
    public void underAgeIsRefusedByItsField() throws Exception {
        Map<String, String> reply = call(base + "abcde/user/register", registration("bert", "2015-1-1"), "response", "errors", "field");
        assertEquals("1", reply.get("response.status"));
        assertEquals("birthday", reply.get("field.name"));
    }

    @Test
    public void unknownTokenNeedsAuthorisation() throws Exception {
        assertEquals("AUTHORISATION_REQUIRED", call(base + "0123456789abcdef/config", null, "error").get("error.id"));
        assertEquals("403", call(base + "0123456789abcdef/mypage/config", null, "response_body").get("response_body.status"));
    }
}
