// Stand-in for the protection SDK's secure-communication result.
package com.netease.htprotect.result;

public class SafeCommResult {
    public int ret;
    public String encResult;
    public byte[] decResult;
}
