package com.velrino.VPN;

import java.util.Date;

public abstract class BuildConfig {
    public static final Date buildDate = new Date(1789570242390L);
}
