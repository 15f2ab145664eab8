package com.example.mocioun.mocanalytics;

public final class R {
    public static final class string {
        public static final int analytics_version = 2131492889;     // Moc Analytics version
        public static final int app_name = 2131492890;
        public static final int dummyString = 2131492936;
    }
}
