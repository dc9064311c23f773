// Stand-in for the analytics SDK's user-deletion kinds.
package com.reyun.solar.engine.tracker;

public enum SEUserDeleteType { DELETE_BY_ACCOUNTID, DELETE_BY_VISITORID }
