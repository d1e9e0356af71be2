package com.example.notificationplugin;

public final class R {
    private R() {
    }
}
