/*
 * Exposes the HTProtect SDK to uni-app JavaScript as a module. Each method unpacks a fastjson
 * params object, calls one static HTProtect method and packs the result into a JSONObject created
 * for that call. setRoleInfo and getToken run off the UI thread and return that object directly,
 * while the other methods deliver it through a UniJSCallback. Every method catches any exception
 * and reports code 400 with the exception message in place of an SDK result. The module keeps no
 * state of its own between calls.
 */
package com.netease.htpplugin;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.netease.htprotect.HTProtect;
import com.netease.htprotect.HTProtectConfig;
import com.netease.htprotect.callback.GetTokenCallback;
import com.netease.htprotect.callback.HTPCallback;
import com.netease.htprotect.result.AntiCheatResult;
import com.netease.htprotect.result.SafeCommResult;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * uniapp 插件，封装 HTProtect
 *
 */
public class htprotect extends UniModule {

    /**
     * 初始化 HTProtect
     * @param params   参数
     * @param callback  回调
     */
    @UniJSMethod(uiThread = true)
    public void init(JSONObject params, UniJSCallback callback) {
        // Created outside the try so that both the SDK callback and the catch block fill and send
        // the same object.
        JSONObject ret = new JSONObject();
        try {
            // The context comes from the uni-app instance hosting this module. With fastjson's
            // getters, a missing key reaches the config as null for strings and 0 for ints.
            Context context = mUniSDKInstance.getContext();
            String productId = params.getString("productId");
            HTProtectConfig config = new HTProtectConfig();
             config.setGameKey(params.getString("gameKey"));
             config.setServerType(params.getIntValue("serverType"));
             config.setChannel(params.getString("channel"));

            // The result arrives later in onReceive, so init returns before JS hears anything; the
            // SDK's code and message are passed through unchanged.
            HTProtect.init(context, productId, new HTPCallback() {
                @Override
                public void onReceive(int code, String s) {
                    Log.d("Test", "code is:" + code + " String is:" + s);
                    ret.put("code", code);
                    ret.put("msg", s);
                    callback.invoke(ret);
                }
            }, config);

        } catch (Exception e) {
            // Reached when building the config or starting init throws, for example when params is
            // null; the callback then gets code 400 instead of an SDK code.
            ret.put("code", 400);
            ret.put("msg", e.getMessage());
            callback.invoke(ret);
        }
    }

    /**
	 * 传递角色信息到 HTProtect
     * @param params 参数
     * @return 结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setRoleInfo(JSONObject params) {
        // Runs on the JS thread so that the JSONObject can be returned to the caller
        // synchronously.
        JSONObject ret = new JSONObject();
        try {
            // The SDK's return value becomes code as it is; on success there is no msg field.
            ret.put("code", HTProtect.setRoleInfo(
                    params.getString("businessId"),
                    params.getString("roleId"),
                    params.getString("roleName"),
                    params.getString("roleAccount"),
                    params.getString("roleServer"),
                    params.getIntValue("serverId"),
                    params.getString("gameJson")
            ));
        } catch (Exception e) {
            ret.put("code", 400);
            ret.put("msg", e.getMessage());
        }
        return ret;
    }

    /**
     * 登出
     * @param callback  回调
     */
    @UniJSMethod(uiThread = true)
    public void logOut( UniJSCallback callback) {
        JSONObject ret = new JSONObject();
        try {
            HTProtect.logOut();
            // 200 only means that logOut returned without throwing, since the call yields no
            // status to report.
            ret.put("code",200);
            callback.invoke(ret);
        } catch (Exception e) {
            ret.put("code",400);
            ret.put("msg",e.getMessage());
            callback.invoke(ret);
        }
    }

    /** 同步获取 token
     *
     * @param params 参数
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getToken(JSONObject params){
        JSONObject ret = new JSONObject();
        try {
            // Synchronous counterpart of getTokenAsync. A missing timeout key reads as 0, and the
            // four AntiCheatResult fields are copied flat into the reply.
            AntiCheatResult result = HTProtect.getToken(params.getIntValue("timeout"), params.getString("businessId"));
            ret.put("code",result.code);
            ret.put("codeStr",result.codeStr);
            ret.put("token",result.token);
            ret.put("businessId",result.businessId);
        } catch (Exception e) {
            ret.put("code",400);
            ret.put("msg",e.getMessage());
        }
        return  ret;
    }

    /** 异步获取 token.
     *
     * @param params  参数
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void getTokenAsync(JSONObject params,UniJSCallback callback){
        JSONObject ret = new JSONObject();
        try {
            int timeout = params.getIntValue("timeout");
            String businessId =  params.getString("businessId");
            // The SDK fills the same field names as getToken, so JS can handle both replies alike.
            HTProtect.getTokenAsync(timeout, businessId, new GetTokenCallback() {
                @Override
                public void onResult(AntiCheatResult antiCheatResult) {
                    ret.put("code",antiCheatResult.code);
                    ret.put("token",antiCheatResult.token);
                    ret.put("codeStr",antiCheatResult.codeStr);
                    ret.put("businessId",antiCheatResult.businessId);
                    callback.invoke(ret);
                }
            });
        } catch (Exception e) {
            // Reached only if reading params or starting the request throws; the callback then
            // carries 400 and no token.
            ret.put("code",400);
            ret.put("msg",e.getMessage());
            callback.invoke(ret);
        }
    }

    /** 调用 HTProtect.ioctl.
     *
     * @param params  参数
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void ioctl(JSONObject params,UniJSCallback callback){
        JSONObject ret = new JSONObject();
        try {
            // The integer request and the string data go to HTProtect.ioctl unchanged, and its
            // reply string is returned as msg with code 200.
            String message =  HTProtect.ioctl(params.getIntValue("request"),params.getString("data"));
            ret.put("code",200);
            ret.put("msg",message);
            callback.invoke(ret);
        } catch (Exception e) {
            ret.put("code",400);
            ret.put("msg",e.getMessage());
            callback.invoke(ret);
        }
    }

    /** 安全通信数据加密.
     *
     * @param params  参数
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void safeCommToServer(JSONObject params,UniJSCallback callback){
        JSONObject ret = new JSONObject();
        try {
            int version = params.getIntValue("version");
            int alg = params.getIntValue("alg");
            String input = params.getString("input");
            // getBoolean returns a Boolean, so a missing iscrucial key unboxes null, throws, and
            // the caller gets 400.
            boolean crucial = params.getBoolean("iscrucial");
            // input is encoded with the platform default charset, which is UTF-8 on Android. The
            // SDK's ret becomes code and encResult becomes msg.
            SafeCommResult safeCommResult = HTProtect.safeCommToServerV30(version, alg,input.getBytes(),crucial);
            ret.put("code",safeCommResult.ret);
            ret.put("msg",safeCommResult.encResult);
            callback.invoke(ret);
        } catch (Exception e) {
            ret.put("code",400);
            ret.put("msg",e.getMessage());
            callback.invoke(ret);
        }
    }

    /** 安全通信数据解密.
     *
     * @param params  参数
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void safeCommFromServer(JSONObject params,UniJSCallback callback){
        JSONObject ret = new JSONObject();
        try {
            int timeout = params.getIntValue("timeout");
            int alg = params.getIntValue("alg");
            String input = params.getString("input");
            // The SDK call takes alg before timeout, the reverse of the order the params are read
            // above, so keep this argument order when editing.
            SafeCommResult safeCommResult = HTProtect.safeCommFromServer(alg, timeout, input);
            ret.put("code",safeCommResult.ret);
            // decResult bytes are decoded as UTF-8, matching how safeCommToServer encodes its
            // input. This constructor's checked UnsupportedEncodingException is covered by the
            // surrounding try.
            ret.put("msg",new String(safeCommResult.decResult,"UTF-8"));
            callback.invoke(ret);
        } catch (Exception e) {
            // A null input or decResult would also end up here and be reported as 400.
            ret.put("code",400);
            ret.put("msg",e.getMessage());
            callback.invoke(ret);
        }
    }


}
