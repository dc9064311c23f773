package com.netease.htprotect.device;

/**
 * Binder interface of a second vendor's identifier service: the same transaction as
 * OaidServiceStub's, so its Proxy is that one.
 */
interface IdServiceStub extends OaidServiceStub {
}
