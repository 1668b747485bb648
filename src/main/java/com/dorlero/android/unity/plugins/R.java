package com.dorlero.android.unity.plugins;

public final class R {
}
