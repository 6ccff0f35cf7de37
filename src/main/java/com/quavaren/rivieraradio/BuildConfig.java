package com.quavaren.rivieraradio;

public final class BuildConfig {
}
