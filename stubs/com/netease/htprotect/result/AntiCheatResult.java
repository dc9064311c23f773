// Stand-in for the protection SDK's token result.
package com.netease.htprotect.result;

public class AntiCheatResult {
    public int code;
    public String codeStr;
    public String token;
    public String businessId;
}
