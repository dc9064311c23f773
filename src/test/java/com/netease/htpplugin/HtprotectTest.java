/*
 * Exercises the htprotect uni-app module through its JS methods and a recording callback. Each
 * test first calls init, because every other call answers code 403 until init succeeds.
 * Synchronous calls that must not run on the main thread go through HostCalls.offMain, and
 * asynchronous answers are taken from the shared Recorder with next. Tokens are base64 text of
 * colon-separated fields; tokenText decodes them to check the product, business and role they
 * carry.
 */
package com.netease.htpplugin;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.HostCalls;
import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HtprotectTest {
    /**
     * JUnit builds a new test object for each test, so the module and its init state never carry
     * over between tests.
     */
    private final htprotect module = new htprotect();
    private final HostCalls.Recorder callback = new HostCalls.Recorder();

    @Before
    public void attach() {
        // Gives the module an SDK instance over the application before any of its methods run, as
        // the host would.
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Arguments alternate name, value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last name. Example: args("a", 1, "b", 2) gives {a:1, b:2}.
     */
    private static JSONObject args(Object... namesAndValues) {
        JSONObject args = new JSONObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            args.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return args;
    }

    private JSONObject init(String productId, String gameKey) throws InterruptedException {
        // serverType and channel stay fixed; only productId and gameKey vary between tests.
        module.init(args("productId", productId, "gameKey", gameKey, "serverType", 1, "channel", "dev"), callback);
        return callback.next(5);
    }

    private JSONObject getToken() throws Exception {
        return HostCalls.offMain(() -> module.getToken(args("timeout", 3000, "businessId", "biz")));
    }

    private static String tokenText(JSONObject answer) {
        // Uses the basic base64 alphabet, so a token in another alphabet would make decode throw.
        return new String(Base64.getDecoder().decode(answer.getString("token")), StandardCharsets.UTF_8);
    }

    @Test
    public void initAnswersSuccessOrADistinctErrorAndGuardsTheOtherCalls() throws Exception {
        // A null product id and an empty game key fail with distinct codes, 401 and 402. Neither
        // counts as initialized, so the next two calls answer 403.
        assertEquals(401, init(null, "key").getIntValue("code"));
        assertEquals(402, init("A1", "").getIntValue("code"));
        assertEquals(403, getToken().getIntValue("code"));
        assertEquals(403, module.setRoleInfo(args("roleId", "r1")).getIntValue("code"));

        // Success answers 200, with the product id named in the message.
        JSONObject answer = init("A1", "key");
        assertEquals(200, answer.getIntValue("code"));
        assertTrue(answer.getString("msg").contains("A1"));
    }

    @Test
    public void getTokenBuildsTheTokenFromProductAndBusinessId() throws Exception {
        init("A1", "key");
        JSONObject answer = getToken();
        assertEquals(200, answer.getIntValue("code"));
        assertEquals("biz", answer.getString("businessId"));
        // The decoded token starts with product and business id; the third field, the role, is
        // checked in the tests below.
        assertTrue(tokenText(answer).startsWith("A1:biz:"));
    }

    @Test
    public void setRoleInfoPutsTheRoleIntoTheToken() throws Exception {
        init("A1", "key");
        JSONObject answer = HostCalls.offMain(() -> module.setRoleInfo(args("businessId", "biz", "roleId", "r42", "serverId", 3)));
        assertEquals(200, answer.getIntValue("code"));
        // The role set earlier stays in the module and appears in later tokens as the third field.
        assertTrue(tokenText(getToken()).startsWith("A1:biz:r42:"));
    }

    @Test
    public void logOutTakesTheRoleOutOfTheToken() throws Exception {
        init("A1", "key");
        // Called on the test thread without a businessId; the later getToken supplies biz itself.
        module.setRoleInfo(args("roleId", "r42"));
        module.logOut(callback);
        assertEquals(200, callback.<JSONObject>next(5).getIntValue("code"));
        // After logOut the role field is empty, which leaves the two adjacent colons in A1:biz::.
        assertTrue(tokenText(getToken()).startsWith("A1:biz::"));
    }

    @Test
    public void getTokenAsyncAnswersThroughTheCallback() throws Exception {
        init("A1", "key");
        module.getTokenAsync(args("timeout", 3000, "businessId", "pay"), callback);
        JSONObject answer = callback.next(5);
        assertEquals(200, answer.getIntValue("code"));
        assertEquals("pay", answer.getString("businessId"));
        assertTrue(tokenText(answer).startsWith("A1:pay:"));
    }

    @Test
    public void ioctlAnswersFromTheRequestTheDataAndTheState() throws Exception {
        init("A7", "key");
        module.setRoleInfo(args("roleId", "r5"));
        module.ioctl(args("request", 7, "data", "ping"), callback);
        JSONObject answer = callback.next(5);
        assertEquals(200, answer.getIntValue("code"));
        // The message lists request, data, product and role in this fixed order, separated by
        // semicolons.
        assertEquals("request=7;data=ping;product=A7;role=r5", answer.getString("msg"));
    }

    @Test
    public void safeCommRoundTripGivesBackTheInputAndRefusesWhatItCannotDecipher() throws Exception {
        init("A1", "key");
        // With iscrucial true the sealing succeeds; the same call without it answers 400 below.
        module.safeCommToServer(args("version", 3, "alg", 1, "input", "hello server", "iscrucial", true), callback);
        JSONObject sealed = callback.next(5);
        assertEquals(200, sealed.getIntValue("code"));

        // The sealed text from the first answer's msg is fed back in, and opening it under the
        // same init gives back the original input.
        module.safeCommFromServer(args("timeout", 3000, "alg", 1, "input", sealed.getString("msg")), callback);
        JSONObject opened = callback.next(5);
        assertEquals(200, opened.getIntValue("code"));
        assertEquals("hello server", opened.getString("msg"));

        module.safeCommToServer(args("version", 3, "alg", 1, "input", "hello server"), callback);
        assertEquals(400, callback.<JSONObject>next(5).getIntValue("code"));

        // After a re-init with a different game key the earlier sealed text no longer opens, so
        // the game key takes part in sealing.
        init("A1", "another key");
        module.safeCommFromServer(args("timeout", 3000, "alg", 1, "input", sealed.getString("msg")), callback);
        assertEquals(400, callback.<JSONObject>next(5).getIntValue("code"));
        // None of the calls above recorded an extra answer beyond the ones already taken.
        assertNull(callback.next(0));
    }
}
