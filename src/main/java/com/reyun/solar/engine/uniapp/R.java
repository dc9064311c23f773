package com.reyun.solar.engine.uniapp;

public final class R {
    private R() {
    }
}
