/*
 * Robolectric tests that call the uni-app module the way the host does, with fastjson maps as
 * arguments, and check what it answers and what it reports. Every test starts from a module that
 * initialize() has set up with app key "key-1". Anything queued during that setup is already
 * flushed and the log cleared. reported() flushes the queue through reportEventImmediately and
 * turns each line logged under SolarEngineManager.TAG into one JSON event, so assertions read
 * events in the order the calls queued them. Callback answers are read from HostCalls.Recorder
 * queues, which wait a bounded number of seconds and give null when nothing arrives.
 */
package com.reyun.solar.engine.uniapp;

import com.alibaba.fastjson.JSONObject;
import com.reyun.solar.engine.SolarEngineManager;

import io.dcloud.feature.uniapp.HostCalls;
import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UniSolarEngineModuleTest {
    /**
     * JUnit makes a new instance of this class for each test, so each test gets its own module and
     * recorders.
     */
    private final UniSolarEngineModule module = new UniSolarEngineModule();
    /**
     * Collects the result code that initSDK passes to its first callback; 0 is expected on
     * success.
     */
    private final HostCalls.Recorder initAnswer = new HostCalls.Recorder();
    private final HostCalls.Recorder attribution = new HostCalls.Recorder();

    /** Arguments as the host converts JS objects: a fastjson map, decimals as BigDecimal. */
    private static JSONObject map(Object... namesAndValues) {
        // Takes names and values in turn: map("a", 1, "b", 2) gives {"a":1,"b":2}. An odd count
        // throws ArrayIndexOutOfBoundsException at the last name, and a name that is not a String
        // throws ClassCastException.
        JSONObject map = new JSONObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    @Before
    public void initialize() {
        // Set first, so that initSDK below already runs with a host instance built on the
        // Robolectric application.
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        // Options nest as the JS side sends them: an "app" map with logging on, the custom domain
        // disabled and remote config enabled with mergeType 1.
        module.initSDK("key-1", map("app", map("logEnabled", true, "customDomain", map("enable", false),
                "remoteConfig", map("enable", true, "mergeType", 1))), initAnswer, attribution);
        // Flushing and then clearing the log leaves each test with an empty log, so reported()
        // returns only events that the test itself queued.
        module.reportEventImmediately();
        ShadowLog.clear();
    }

    /** Reports the queue and reads back the events that were written to Log. */
    private List<org.json.JSONObject> reported() throws Exception {
        module.reportEventImmediately();
        List<org.json.JSONObject> events = new ArrayList<>();
        // Each logged line must be one JSON object; any other line under the tag makes the
        // constructor throw JSONException and fails the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SolarEngineManager.TAG)) {
            events.add(new org.json.JSONObject(item.msg));
        }
        // Clearing after the read means a later reported() sees only newer events, which the last
        // assertion of eachTrackCallReportsOneEvent relies on.
        ShadowLog.clear();
        return events;
    }

    private static List<String> types(List<org.json.JSONObject> events) {
        List<String> types = new ArrayList<>();
        for (org.json.JSONObject event : events) {
            types.add(event.optString("type"));
        }
        return types;
    }

    @Test
    public void initSDKAnswersThroughItsTwoCallbacks() throws Exception {
        // next(5) waits at most five seconds; a missing answer gives null, and the unboxing then
        // fails with NullPointerException instead of hanging.
        assertEquals(0, (int) initAnswer.<Integer>next(5));
        Map<String, Object> attr = attribution.next(5);
        // A non-zero code is expected: the manager stub calls onAttributionFail with
        // ATTRIBUTION_UNAVAILABLE as soon as init succeeds.
        assertNotEquals(0, attr.get("code"));

        HostCalls.Recorder refused = new HostCalls.Recorder();
        module.initSDK("", map("app", map()), refused, null);
        assertNotEquals(0, (int) refused.<Integer>next(5));

        HostCalls.Recorder unanswered = new HostCalls.Recorder();
        module.initSDK("key-1", null, unanswered, unanswered);
        module.initSDK("key-1", map("noApp", map()), unanswered, unanswered);
        // Null options and options without "app" are expected to answer neither callback; next(0)
        // does not wait.
        assertNull(unanswered.next(0));
    }

    @Test
    public void eachTrackCallReportsOneEvent() throws Exception {
        // adEcpm arrives as a BigDecimal, as the host converts JS decimals, and is expected back
        // as the number ecpm in the event's properties.
        module.trackAdImpression(map("adPlatform", "net", "adType", 2, "adEcpm", new BigDecimal("1.25"), "isRendered", true));
        module.trackPurchase(map("orderId", "o1", "payAmount", new BigDecimal("6.5"), "productNum", 2,
                "customProperties", map("shop", "main")));
        module.trackAdClick(map("adPlatform", "net"));
        module.trackRegister(map("registerType", "phone", "registerStatus", "ok"));
        module.trackLogin(map("loginType", "phone"));
        module.trackOrder(map("orderId", "o2", "status", "paid"));
        module.trackAppAttr(map("adNetwork", "net"));
        module.trackCustom(map("eventName", "level_up"));

        List<org.json.JSONObject> events = reported();
        // Types come back in call order, because the queue keeps insertion order and the log lines
        // are read in the same order.
        assertEquals(Arrays.asList("adImpression", "purchase", "adClick", "register", "login", "order", "attribution", "custom"),
                types(events));
        org.json.JSONObject impression = events.get(0).getJSONObject("properties");
        assertEquals(1.25, impression.getDouble("ecpm"), 0);
        assertEquals(2, impression.getInt("adType"));
        org.json.JSONObject purchase = events.get(1);
        assertEquals(6.5, purchase.getJSONObject("properties").getDouble("payAmount"), 0);
        assertEquals("main", purchase.getJSONObject("customProperties").getString("shop"));
        // The ad click was given no adType, and 0 is expected in its place.
        assertEquals(0, events.get(2).getJSONObject("properties").getInt("adType"));
        assertEquals("level_up", events.get(7).getJSONObject("properties").getString("eventName"));
        // Nothing remains to report: the flush emptied the queue and reported() cleared the log.
        assertTrue(reported().isEmpty());
    }

    @Test
    public void purchaseWithAnAmountOfTheWrongTypeIsSentWithoutIt() throws Exception {
        // payAmount is a String here, not a number; the event is still expected, with orderId and
        // without payAmount.
        module.trackPurchase(map("orderId", "o1", "payAmount", "6.5"));
        org.json.JSONObject properties = reported().get(0).getJSONObject("properties");
        assertEquals("o1", properties.getString("orderId"));
        assertFalse(properties.has("payAmount"));
    }

    @Test
    public void timedEventCarriesItsDurationOnlyWhenStarted() throws Exception {
        module.eventStart("battle");
        // The manager stub removes the start time when the event finishes, so only this first
        // finish carries a duration.
        module.eventFinish("battle", map("result", "win"));
        module.eventFinish("battle", map());
        List<org.json.JSONObject> events = reported();
        // At least 0 rather than more, because start and finish can fall in the same millisecond.
        assertTrue(events.get(0).getJSONObject("properties").getLong("duration") >= 0);
        assertEquals("win", events.get(0).getJSONObject("customProperties").getString("result"));
        assertFalse(events.get(1).getJSONObject("properties").has("duration"));
    }

    @Test
    public void idsAreKeptAndCarriedByEachEvent() throws Exception {
        module.setVisitorId("visitor-7");
        module.login("account-9");
        // An empty account id is expected to leave account-9 in place, as the getter below shows.
        module.login("");
        assertEquals("visitor-7", module.getVisitorId());
        assertEquals("account-9", module.getAccountId());
        String distinctId = module.getDistinctId();
        assertNotNull(distinctId);
        assertEquals(distinctId, module.getDistinctId());

        module.trackLogin(map());
        // After logout the second login event has no accountId: the manager stub leaves a null
        // value out of the event instead of writing null.
        module.logout();
        assertNull(module.getAccountId());
        module.trackLogin(map());
        List<org.json.JSONObject> events = reported();
        assertEquals("account-9", events.get(0).getString("accountId"));
        assertEquals(distinctId, events.get(0).getString("distinctId"));
        assertEquals("visitor-7", events.get(1).getString("visitorId"));
        assertFalse(events.get(1).has("accountId"));
    }

    @Test
    public void userPropertyCallsReportTheirKind() throws Exception {
        module.userUpdate(map("age", 20));
        module.userInit(map("first", "2026"));
        module.userAdd(map("coins", 5));
        module.userAppend(map("tags", Arrays.asList("new")));
        // An unset with no keys and the unknown delete type "byNobody" are expected to report
        // nothing, so eight calls give six events.
        module.userUnset(new String[]{"age"});
        module.userUnset(new String[0]);
        module.userDelete("byVisitorId");
        module.userDelete("byNobody");
        List<org.json.JSONObject> events = reported();
        assertEquals(Arrays.asList("userUpdate", "userInit", "userAdd", "userAppend", "userUnset", "userDelete"), types(events));
        assertEquals(5, events.get(2).getJSONObject("properties").getInt("coins"));
        assertEquals("age", events.get(4).getJSONObject("properties").getJSONArray("keys").getString(0));
        assertEquals("DELETE_BY_VISITORID", events.get(5).getJSONObject("properties").getString("deleteType"));
    }

    @Test
    public void superPropertiesAreSetUnsetAndClearedOnEvents() throws Exception {
        // The nested map is expected to be dropped, and vip is removed by the unset below.
        module.setSuperProperties(map("level", 3, "vip", true, "name", "Hero", "nested", map("a", 1)));
        module.unsetSuperProperty("vip");
        module.trackCustom(map("eventName", "a"));
        // The manager stub copies the super properties into each event when it is queued, so
        // clearing only changes the second event, which gets an empty object.
        module.clearSuperProperties();
        module.trackCustom(map("eventName", "b"));
        List<org.json.JSONObject> events = reported();
        org.json.JSONObject superProperties = events.get(0).getJSONObject("superProperties");
        assertEquals(3, superProperties.getInt("level"));
        assertEquals("Hero", superProperties.getString("name"));
        assertFalse(superProperties.has("vip"));
        assertFalse(superProperties.has("nested"));
        assertEquals(0, events.get(1).getJSONObject("superProperties").length());
    }

    @Test
    public void presetPropertiesAnswerWhatIsKept() throws Exception {
        module.setPresetEventProperties(UniPresetEventType.AppStart, map("from", "icon"));
        module.setGaid("gaid-1");
        module.setChannel("store");
        module.setGDPRArea(true);
        Map<String, Object> preset = module.getPresetProperties();
        // appKey comes from initSDK in initialize(); sdkType and subLibVersion are expected to be
        // the values the module sets for its bridge.
        assertEquals("key-1", preset.get("appKey"));
        assertEquals("uni-app", preset.get("sdkType"));
        assertEquals("1.1.1.test", preset.get("subLibVersion"));
        assertEquals("gaid-1", preset.get("gaid"));
        assertEquals("store", preset.get("channel"));
        assertEquals(true, preset.get("isGDPRArea"));
        assertEquals("icon", ((org.json.JSONObject) preset.get("AppStart")).getString("from"));
    }

    @Test
    public void attributionIsEmptyWithoutTheAttributionService() {
        // The manager stub always returns null for attribution; the module is expected to answer
        // with an empty map instead.
        assertTrue(module.getAttribution().isEmpty());
    }

    @Test
    public void remoteConfigAnswersFromTheDefaults() throws Exception {
        // Defaults go in as a list of {name, value} maps, and every fetch below is answered from
        // them.
        module.setDefaultConfig(Arrays.asList(map("name", "theme", "value", "dark"), map("name", "lives", "value", 3)));
        module.setRemoteConfigEventProperties(map("scene", "home"));
        module.setRemoteConfigUserProperties(map("tier", "gold"));
        assertEquals("dark", module.fastFetchRemoteConfigWithKey("theme"));
        assertNull(module.fastFetchRemoteConfigWithKey("missing"));
        assertNull(module.fastFetchRemoteConfigWithKey(""));
        assertEquals(3, ((org.json.JSONObject) module.fastFetchRemoteConfig()).getInt("lives"));

        HostCalls.Recorder answer = new HostCalls.Recorder();
        // The same recorder takes both async answers, which are read in the order they were given.
        module.asyncFetchRemoteConfigWithKey("lives", answer);
        assertEquals(3, (int) answer.<Integer>next(5));
        module.asyncFetchRemoteConfigWithCompletionHandler(answer);
        assertEquals("dark", answer.<Map<String, Object>>next(5).get("theme"));
    }
}
