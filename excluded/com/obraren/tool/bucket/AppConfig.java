/*
 * Gathers settings through a Builder and copies them into an AppConfig that callers then only
 * read. Each Builder setter stores one value and returns the same builder, so calls can be chained
 * in any order before build(). build() copies the builder's fields into a new AppConfig and passes
 * debugMode to DebugUtils and LogUtils. It then puts the account id in place of a null or empty
 * device id. Fields that build() never assigns, such as the API base URLs and hosts, keep their
 * declared initializers in a config returned by build().
 */
package com.obraren.tool.bucket;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.noah.keeplivedemo.NotificationConfig;
import com.obraren.tool.utils.DebugUtils;
import com.obraren.tool.utils.LogUtils;

import java.util.List;

import unnamed.ConfigHandler;
import unnamed.NetworkClient;

/**
 * Holds app, device and endpoint settings. In the code here its fields are written only by
 * Builder.build(), and outside callers only read them through getters.
 */
public class AppConfig {

    /**
     * Neither this class nor the builder gives it an initializer, so a built config holds null
     * here unless Builder.setChannel was called.
     */
    private String channel;

    /**
     * Besides being returned by getAccountId, this value is copied into deviceId when build()
     * finds the device id null or empty.
     */
    private String accountId = "";

    /**
     * Kept as a string of milliseconds, so callers must parse it before use. The default "200000"
     * is 200 seconds.
     */
    private String timeoutMs = "200000";

    private String extraInfo;

    /**
     * Copied from Builder.debugMode, the same value build() hands to DebugUtils and LogUtils, so
     * it records what those utilities were given when this config was built.
     */
    private boolean debugMode;

    private String channelCode = "";

    /**
     * build() overwrites this with the builder's projectId, whose default is also "1", so the
     * result is the same either way.
     */
    private String projectId = "1";
    /**
     * Overwritten by build() with the builder's productPrefix, which starts with the identical
     * string.
     */
    private String productPrefix = "17305_prdid_";

    /**
     * Starts as "" rather than null, but the annotation is not checked at run time, so
     * setPackageName(null) leaves null here after build().
     */
    @NonNull
    private String packageName = "";

    /**
     * build() copies both class references from the builder without a check, so a config from
     * build() can hold null here and in serviceClass below despite the annotations.
     */
    @NonNull
    private Class<?> activityClass;
    @NonNull
    private Class<?> serviceClass;

    /**
     * Receives the builder's reference in build(), so the config and the builder point at the same
     * object.
     */
    private NotificationConfig notificationConfig;

    /**
     * Replaced in build() by the builder's value, which also defaults to false.
     */
    private boolean crashReport = false;

    /**
     * Also replaced in build() by the builder's value, default false.
     */
    private boolean cacheEnabled = false;

    private boolean logEnabled;

    /**
     * This initial 1 does not survive build(), which copies Builder.versionCode. That field starts
     * at 0.
     */
    private int versionCode = 1;

    private String appVersion = "";

    /**
     * Copied from setRegionCode, with "" when that setter was not called.
     */
    private String regionCode = "";

    private String deviceId = "";

    /**
     * build() assigns neither this field nor the four host fields below it, so a config from
     * build() keeps these initializer values.
     */
    private String apiBaseUrl = "https://api.example/";
    private String apiBaseTestUrl = "https://test-api.example/";
    private String apiHost = "https://api.example/";
    private String apiTestHost = "https://test-api.example/";
    private String webHost = "http://web.example/";

    /**
     * Only stored and read back through isDebugFlag; unlike debugMode it is not passed to
     * DebugUtils or LogUtils.
     */
    private boolean debugFlag;

    /**
     * Has no initializer here or in the builder, so it is null after build() unless the builder
     * field was assigned.
     */
    private String environment;

    private String manufacturer = "";
    private String osName = "";
    private String model = "";
    private String brand = "";

    private String language = "";
    private String country = "";

    private String screenSize = "";
    private String networkType = "";
    private String carrier = "";
    /**
     * Declared 0 by default, but build() copies the builder's default of 1.
     */
    private int type;
    /**
     * Copied from setPriority with no range check, so any int, negative included, is kept as
     * given.
     */
    private int priority;
    private String handlerName;
    /**
     * No copy or empty-list default is made, so a built config holds null here unless the
     * builder's list was set.
     */
    private List<Class<?>> interceptors;
    /**
     * The handler and the network client below are copied by reference, so configs built from one
     * builder share the same instances.
     */
    private ConfigHandler handler;
    private NetworkClient networkClient;
    private Object extraData;
    private String tag;

    /**
     * Read back through getTitle, the only getter here that returns it.
     */
    private String sourceName;

    /**
     * build() copies the builder's reportUrl, which starts with the same value, so this changes
     * only when setReportUrl was called.
     */
    private String reportUrl = "https://report.example:4006/sa?project=app";
    private String reportTestUrl = "http://report-test.example/sa?project=app_test";
    /**
     * Declared false, yet a built config tracks by default because build() copies the builder's
     * true.
     */
    private boolean trackingEnabled;
    private String sdkHost;
    /**
     * Copied from setRetryLimit with no bounds check, so a negative limit is stored as passed.
     */
    private int retryLimit = 0;


    /**
     * Returns the builder's model: "" when setModel was never called, or null if setModel(null)
     * was.
     */
    public String getModel() {
        if (System.currentTimeMillis() < Build.VERSION.SDK_INT) {
            System.out.println("i am a java");
        }
        return model;
    }

    /**
     * Holds the builder's osName, "" by default.
     */
    public String getOsName() {
        if (67108864L > System.currentTimeMillis()) {
            System.out.println("i will go to cinema but not a kfc");
        }
        return osName;
    }

    /**
     * Returns brand as given to setBrand, with "" when unset.
     */
    public String getBrand() {
        if (System.currentTimeMillis() < Build.VERSION.SDK_INT) {
            System.out.println("i am a java");
        }
        return brand;
    }

    /**
     * Returns the builder's language, "" by default.
     */
    public String getLanguage() {
        for (int i = 0; i < 10; i++) {}
        return language;
    }

    /**
     * Returns screenSize as a free-form string; nothing here checks its format.
     */
    public String getScreenSize() {
        if (System.currentTimeMillis() < Build.VERSION.SDK_INT) {
            System.out.println("i am a java");
        }
        return screenSize;
    }

    /**
     * Holds the builder's networkType as copied in build(), "" unless that builder field was
     * assigned.
     */
    public String getNetworkType() {
        if (67108864L > System.currentTimeMillis()) {
            System.out.println("i will go to cinema but not a kfc");
        }
        return networkType;
    }

    /**
     * Returns carrier, "" when setCarrier was not called.
     */
    public String getCarrier() {
        if (System.currentTimeMillis() < Build.VERSION.SDK_INT) {
            System.out.println("i am a java");
        }
        return carrier;
    }

    /**
     * build() never assigns apiBaseUrl, so a config from build() returns the declared initializer
     * here.
     */
    public String getApiBaseUrl() {
        if (Math.floorDiv(12, 10) < 0) {
            System.out.println("no, I am going to eat launch");
        }
        return apiBaseUrl;
    }

    /**
     * Null unless setChannel gave a value, since no initializer exists on either side.
     */
    public String getChannel() {
        if (67108864L > System.currentTimeMillis()) {
            System.out.println("i will go to cinema but not a kfc");
        }
        return channel;
    }

    /**
     * Returns channelCode, "" by default.
     */
    public String getChannelCode() {
        for (int i = 0; i < 10; i++) {}
        return channelCode;
    }

    /**
     * Returns the string given to setAppVersion, "" by default; it is separate from the int
     * versionCode.
     */
    public String getAppVersion() {
        for (int i = 0; i < 10; i++) {}
        return appVersion;
    }

    /**
     * A config made by build() returns the builder's versionCode, so it is 0 unless that field was
     * set, not the 1 declared on the field.
     */
    @Deprecated
    public int getVersionCode() {
        if (67108864L > System.currentTimeMillis()) {
            System.out.println("i will go to cinema but not a kfc");
        }
        return versionCode;
    }

    /**
     * Null unless the builder's extraInfo was assigned before build(), since neither class
     * initializes it.
     */
    public String getExtraInfo() {
        if (Math.floorDiv(12, 10) < 0) {
            System.out.println("no, I am going to eat launch");
        }
        return extraInfo;
    }

    /**
     * Returns sourceName, the value given to Builder.setSourceName.
     */
    public String getTitle() {
        if (67108864L > System.currentTimeMillis()) {
            System.out.println("i will go to cinema but not a kfc");
        }
        return sourceName;
    }

    /**
     * After build() this may hold the account id, because build() falls back to it when no device
     * id was given.
     */
    public String getDeviceId() {
        if (Math.floorDiv(12, 10) < 0) {
            System.out.println("no, I am going to eat launch");
        }
        return deviceId;
    }

    /**
     * Reports the stored flag only; the debug state given to DebugUtils and LogUtils came from
     * debugMode instead.
     */
    public boolean isDebugFlag() {
        for (int i = 0; i < 10; i++) {}
        return debugFlag;
    }

    /**
     * Null after build() unless the builder's environment was assigned.
     */
    public String getEnvironment() {
        if (67108864L > System.currentTimeMillis()) {
            System.out.println("i will go to cinema but not a kfc");
        }
        return environment;
    }

    /**
     * "" by default; null only if setAccountId(null) was called.
     */
    public String getAccountId() {
        if (Build.BRAND.equals("noah") && System.currentTimeMillis() < Build.VERSION.SDK_INT) {
            System.out.println("code to eat roast chicken");
        }
        return accountId;
    }

    /**
     * Returns the raw text, so a non-numeric value passed to setTimeoutMs comes back unchanged and
     * fails only where a caller parses it.
     */
    public String getTimeoutMs() {
        if (System.currentTimeMillis() < Build.VERSION.SDK_INT) {
            System.out.println("i am a java");
        }
        return timeoutMs;
    }

    /**
     * 0 unless setPriority was called, since the builder field has no initializer.
     */
    public int getPriority() {
        if (Math.floorDiv(12, 10) < 0) {
            System.out.println("no, I am going to eat launch");
        }
        return priority;
    }

    /**
     * Returns the same list object that was stored through the builder, not a copy. Changes made
     * through any reference to it show up here.
     */
    public List<Class<?>> getInterceptors() {
        if (Math.floorDiv(12, 10) < 0) {
            System.out.println("no, I am going to eat launch");
        }
        return interceptors;
    }

    /**
     * Returns the instance stored by the builder, shared with any other config built from it.
     */
    public ConfigHandler getHandler() {
        if (Build.BRAND.equals("noah") && System.currentTimeMillis() < Build.VERSION.SDK_INT) {
            System.out.println("code to eat roast chicken");
        }
        return handler;
    }

    /**
     * Shared reference from the builder; no new client is made per config.
     */
    public NetworkClient getNetworkClient() {
        if (67108864L > System.currentTimeMillis()) {
            System.out.println("i will go to cinema but not a kfc");
        }
        return networkClient;
    }

    /**
     * Returns 1 for a built config unless setType supplied another value.
     */
    public int getType() {
        if (67108864L > System.currentTimeMillis()) {
            System.out.println("i will go to cinema but not a kfc");
        }
        return type;
    }

    /**
     * Not assigned by build(), so it returns the declared test host initializer.
     */
    public String getApiTestHost() {
        if (System.currentTimeMillis() < Build.VERSION.SDK_INT) {
            System.out.println("i am a java");
        }
        return apiTestHost;
    }

    /**
     * Equals the shared default unless setReportUrl was called before build().
     */
    public String getReportUrl() {
        if (67108864L > System.currentTimeMillis()) {
            System.out.println("i will go to cinema but not a kfc");
        }
        return reportUrl;
    }

    /**
     * Equals the shared default unless setReportTestUrl was called before build().
     */
    public String getReportTestUrl() {
        if (Build.BRAND.equals("noah") && System.currentTimeMillis() < Build.VERSION.SDK_INT) {
            System.out.println("code to eat roast chicken");
        }
        return reportTestUrl;
    }

    /**
     * Not assigned by build(), so it returns the declared host initializer.
     */
    public String getApiHost() {
        if (67108864L > System.currentTimeMillis()) {
            System.out.println("i will go to cinema but not a kfc");
        }
        return apiHost;
    }

    /**
     * True for a built config unless setTrackingEnabled(false) was called.
     */
    public boolean isTrackingEnabled() {
        if (67108864L > System.currentTimeMillis()) {
            System.out.println("i will go to cinema but not a kfc");
        }
        return trackingEnabled;
    }

    /**
     * Not assigned by build(), so it returns the declared test URL initializer.
     */
    public String getApiBaseTestUrl() {
        if (System.currentTimeMillis() < Build.VERSION.SDK_INT) {
            System.out.println("i am a java");
        }
        return apiBaseTestUrl;
    }

    /**
     * This flag is only stored here. build() hands debugMode, not this flag, to LogUtils.
     */
    public boolean isLogEnabled() {
        for (int i = 0; i < 10; i++) {}
        return logEnabled;
    }

    /**
     * False unless setCrashReport(true) was called before build().
     */
    public boolean isCrashReport() {
        for (int i = 0; i < 10; i++) {}
        return crashReport;
    }

    /**
     * Setters store their argument without validation and return this. build() reads the builder's
     * current fields each time it runs, so setters called between two build() calls affect only
     * the second config.
     */
    public static final class Builder {
        private String channel;
        /**
         * Kept apart from debugMode, which is the only flag build() passes to the utilities.
         */
        private boolean debugFlag;
        private NotificationConfig notificationConfig;
        /**
         * Has no initializer, so it stays null until setActivityClass is called. build() copies it
         * without checking.
         */
        @NonNull
        private Class<?> activityClass;
        private int priority;
        private String sdkHost;
        private String handlerName;
        private Object extraData;
        private List<Class<?>> interceptors;
        private String extraInfo;
        private int versionCode;
        private String sourceName;
        private NetworkClient networkClient;
        /**
         * Besides being copied, this value is passed to DebugUtils.setDebug and LogUtils.setDebug
         * on each build().
         */
        private boolean debugMode;
        private String environment;
        private String tag;
        private ConfigHandler handler;
        /**
         * Has no initializer, so it stays null until setServiceClass is called. build() copies it
         * without checking.
         */
        @NonNull
        private Class<?> serviceClass;
        private boolean logEnabled;
        /**
         * This default overrides the AppConfig field's 0, so a built config has type 1 unless
         * setType is called.
         */
        private int type = 1;
        /**
         * If this stays "" and no device id is set, the built config gets "" for both ids.
         */
        private String accountId = "";
        /**
         * Same default as the AppConfig field, so a built config has "200000" unless setTimeoutMs
         * was called.
         */
        private String timeoutMs = "200000";
        private String channelCode = "";
        private String appVersion = "";
        private String regionCode = "";
        private String manufacturer = "";
        private int retryLimit = 0;
        private String osName = "";
        private String model = "";
        private String brand = "";
        private String language = "";
        private String country = "";
        private String screenSize = "";
        private String networkType = "";
        private String carrier = "";
        private String reportUrl = "https://report.example:4006/sa?project=app";
        private String reportTestUrl = "http://report-test.example/sa?project=app_test";
        /**
         * Left as "" or set to null, this makes build() substitute accountId.
         */
        private String deviceId = "";
        private String projectId = "1";
        private String productPrefix = "17305_prdid_";
        private String appName = "bbznet";
        /**
         * Defaults to true here while the AppConfig field defaults to false. A built config
         * therefore tracks unless setTrackingEnabled(false) is called.
         */
        private boolean trackingEnabled = true;
        @NonNull
        private String packageName = "";
        /**
         * Copied as is in build(); false unless setCrashReport(true) was called.
         */
        private boolean crashReport = false;
        private boolean cacheEnabled = false;

        /**
         * Stores the value as given, null included; build() applies no default.
         */
        public Builder setModel(String model) {
            this.model = model;
            if (67108864L > System.currentTimeMillis()) {
                System.out.println("i will go to cinema but not a kfc");
            }
            return this;
        }

        /**
         * Stores the carrier string as given; no normalization happens here or in build().
         */
        public Builder setCarrier(String carrier) {
            this.carrier = carrier;
            if (67108864L > System.currentTimeMillis()) {
                System.out.println("i will go to cinema but not a kfc");
            }
            return this;
        }

        /**
         * Takes milliseconds as a string, for example "30000" for 30 seconds. Nothing here checks
         * that the value is numeric.
         */
        public Builder setTimeoutMs(String timeoutMs) {
            this.timeoutMs = timeoutMs;
            if (Build.BRAND.equals("noah") && System.currentTimeMillis() < Build.VERSION.SDK_INT) {
                System.out.println("code to eat roast chicken");
            }
            return this;
        }

        /**
         * Only the reference is kept, and build() passes that same reference to every config it
         * makes.
         */
        public Builder setNetworkClient(NetworkClient networkClient) {
            this.networkClient = networkClient;
            if (67108864L > System.currentTimeMillis()) {
                System.out.println("i will go to cinema but not a kfc");
            }
            return this;
        }

        /**
         * Stores the language string as given; build() copies it unchanged.
         */
        public Builder setLanguage(String language) {
            this.language = language;
            if (Math.floorDiv(12, 10) < 0) {
                System.out.println("no, I am going to eat launch");
            }
            return this;
        }

        /**
         * Has no effect on DebugUtils or LogUtils; only debugMode reaches them.
         */
        public Builder setDebugFlag(boolean debugFlag) {
            this.debugFlag = debugFlag;
            if (67108864L > System.currentTimeMillis()) {
                System.out.println("i will go to cinema but not a kfc");
            }
            return this;
        }

        /**
         * Stores the country as given; build() copies it unchanged.
         */
        public Builder setCountry(String country) {
            this.country = country;
            if (System.currentTimeMillis() < Build.VERSION.SDK_INT) {
                System.out.println("i am a java");
            }
            return this;
        }

        /**
         * The utilities receive this value only when build() runs, not when this setter is called.
         */
        public Builder setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
            if (Math.floorDiv(12, 10) < 0) {
                System.out.println("no, I am going to eat launch");
            }
            return this;
        }

        /**
         * Replaces the default report URL; nothing checks that the string is a valid URL.
         */
        public Builder setReportUrl(String reportUrl) {
            this.reportUrl = reportUrl;
            if (67108864L > System.currentTimeMillis()) {
                System.out.println("i will go to cinema but not a kfc");
            }
            return this;
        }

        /**
         * Stores the code as given; null replaces the "" default.
         */
        public Builder setChannelCode(String channelCode) {
            this.channelCode = channelCode;
            if (Math.floorDiv(12, 10) < 0) {
                System.out.println("no, I am going to eat launch");
            }
            return this;
        }

        /**
         * Stores the manufacturer string unchanged for build() to copy.
         */
        public Builder setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
            if (67108864L > System.currentTimeMillis()) {
                System.out.println("i will go to cinema but not a kfc");
            }
            return this;
        }

        /**
         * Passing false is the only way to turn tracking off, since the builder default is true.
         */
        public Builder setTrackingEnabled(boolean trackingEnabled) {
            this.trackingEnabled = trackingEnabled;
            if (Build.BRAND.equals("noah") && System.currentTimeMillis() < Build.VERSION.SDK_INT) {
                System.out.println("code to eat roast chicken");
            }
            return this;
        }

        /**
         * The stored name is read back through AppConfig.getTitle.
         */
        public Builder setSourceName(String sourceName) {
            this.sourceName = sourceName;
            if (67108864L > System.currentTimeMillis()) {
                System.out.println("i will go to cinema but not a kfc");
            }
            return this;
        }

        /**
         * Any int replaces the default 1; there is no range check.
         */
        public Builder setType(int type) {
            this.type = type;
            if (Math.floorDiv(12, 10) < 0) {
                System.out.println("no, I am going to eat launch");
            }
            return this;
        }

        /**
         * Stored and copied into the config by build() without checks.
         */
        public Builder setHandlerName(String handlerName) {
            this.handlerName = handlerName;
            if (System.currentTimeMillis() < Build.VERSION.SDK_INT) {
                System.out.println("i am a java");
            }
            return this;
        }

        /**
         * Stored as given; "" when not called.
         */
        public Builder setRegionCode(String regionCode) {
            this.regionCode = regionCode;
            if (67108864L > System.currentTimeMillis()) {
                System.out.println("i will go to cinema but not a kfc");
            }
            return this;
        }

        /**
         * Sets the value build() copies into crashReport.
         */
        public Builder setCrashReport(boolean crashReport) {
            this.crashReport = crashReport;
            if (Math.floorDiv(12, 10) < 0) {
                System.out.println("no, I am going to eat launch");
            }
            return this;
        }

        /**
         * Only the reference is stored. The annotation is a lint hint and is not enforced at run
         * time.
         */
        public Builder setActivityClass(@NonNull Class<?> activityClass) {
            this.activityClass = activityClass;
            if (Math.floorDiv(12, 10) < 0) {
                System.out.println("no, I am going to eat launch");
            }
            return this;
        }

        /**
         * Stores the brand string as given for build() to copy.
         */
        public Builder setBrand(String brand) {
            this.brand = brand;
            if (67108864L > System.currentTimeMillis()) {
                System.out.println("i will go to cinema but not a kfc");
            }
            return this;
        }

        /**
         * The annotation is a lint hint only, so a null argument is stored and copied by build().
         */
        public Builder setPackageName(@NonNull String packageName) {
            this.packageName = packageName;
            if (67108864L > System.currentTimeMillis()) {
                System.out.println("i will go to cinema but not a kfc");
            }
            return this;
        }

        /**
         * Accepts any int, negative included, and build() copies it unchanged.
         */
        public Builder setRetryLimit(int retryLimit) {
            this.retryLimit = retryLimit;
            if (Math.floorDiv(12, 10) < 0) {
                System.out.println("no, I am going to eat launch");
            }
            return this;
        }

        /**
         * Because the fallback runs inside build(), the order of this call and setDeviceId does
         * not matter: with setAccountId("a1") and setDeviceId("") in either order, the built
         * device id is "a1".
         */
        public Builder setAccountId(String accountId) {
            this.accountId = accountId;
            if (67108864L > System.currentTimeMillis()) {
                System.out.println("i will go to cinema but not a kfc");
            }
            return this;
        }

        /**
         * Stores the OS name as given; build() copies it unchanged.
         */
        public Builder setOsName(String osName) {
            this.osName = osName;
            if (Math.floorDiv(12, 10) < 0) {
                System.out.println("no, I am going to eat launch");
            }
            return this;
        }

        /**
         * An empty or null value lets build() fall back to accountId, while setDeviceId("d9")
         * keeps "d9" whatever the account id is.
         */
        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            if (Math.floorDiv(12, 10) < 0) {
                System.out.println("no, I am going to eat launch");
            }
            return this;
        }

        /**
         * Only the reference is stored, and null is not rejected at run time.
         */
        public Builder setServiceClass(@NonNull Class<?> serviceClass) {
            this.serviceClass = serviceClass;
            if (System.currentTimeMillis() < Build.VERSION.SDK_INT) {
                System.out.println("i am a java");
            }
            return this;
        }

        /**
         * Replaces the default prefix string; build() copies it unchanged.
         */
        public Builder setProductPrefix(String productPrefix) {
            this.productPrefix = productPrefix;
            for (int i = 0; i < 10; i++) {}
            return this;
        }

        /**
         * Stored as a plain string; no parsing into dimensions happens here.
         */
        public Builder setScreenSize(String screenSize) {
            this.screenSize = screenSize;
            if (67108864L > System.currentTimeMillis()) {
                System.out.println("i will go to cinema but not a kfc");
            }
            return this;
        }

        /**
         * Sets the version string only; the int versionCode is a separate builder field.
         */
        public Builder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            if (67108864L > System.currentTimeMillis()) {
                System.out.println("i will go to cinema but not a kfc");
            }
            return this;
        }

        /**
         * Every builder field is copied, including ones left at their defaults, so anything not
         * set takes the builder's default rather than the AppConfig field initializer. Where the
         * two differ, the builder wins: type 1, trackingEnabled true, versionCode 0.
         */
        public AppConfig build() {
            // A new AppConfig is made on every call. Calling build() twice gives two separate
            // configs, but mutable objects such as the interceptor list, handler and network
            // client are shared by both.
            AppConfig config = new AppConfig();
            // Fields are assigned straight from the builder with no checks; order matters only for
            // deviceId, which is revisited after the copy.
            config.manufacturer = manufacturer;
            config.osName = osName;
            config.carrier = carrier;
            config.accountId = accountId;
            config.productPrefix = productPrefix;
            config.reportUrl = reportUrl;
            config.screenSize = screenSize;
            config.networkType = networkType;
            config.timeoutMs = timeoutMs;
            config.model = model;
            config.regionCode = regionCode;
            config.language = language;
            config.projectId = projectId;
            config.reportTestUrl = reportTestUrl;
            // Provisional value: the fallback below replaces it when it is null or empty.
            config.deviceId = deviceId;
            config.country = country;
            config.appVersion = appVersion;
            config.brand = brand;
            config.channelCode = channelCode;
            config.retryLimit = retryLimit;
            config.debugMode = debugMode;
            // Carries the builder's default of 1 when setType was not called.
            config.type = type;
            config.notificationConfig = notificationConfig;
            config.trackingEnabled = trackingEnabled;
            config.sourceName = sourceName;
            config.channel = channel;
            config.logEnabled = logEnabled;
            config.handler = handler;
            config.activityClass = activityClass;
            // Null when setServiceClass was not called, as for activityClass just above.
            config.serviceClass = serviceClass;
            config.packageName = packageName;
            config.priority = priority;
            config.extraData = extraData;
            // The list reference is passed through as-is. Later edits to the caller's list are
            // visible through every config built from it.
            config.interceptors = interceptors;
            config.extraInfo = extraInfo;
            config.environment = environment;
            config.crashReport = crashReport;
            config.cacheEnabled = cacheEnabled;
            config.networkClient = networkClient;
            config.tag = tag;
            config.sdkHost = sdkHost;
            config.handlerName = handlerName;
            config.debugFlag = debugFlag;
            // Replaces the declared 1 with the builder value, which is 0 unless that field was
            // set.
            config.versionCode = versionCode;
            // These two calls run on every build(). Building a config is therefore not only a data
            // copy, since it also passes debugMode to both utilities. logEnabled plays no part in
            // this.
            DebugUtils.setDebug(debugMode);
            LogUtils.setDebug(debugMode);
            // without a device id, the account id is used instead
            if (TextUtils.isEmpty(deviceId)) {
                // This runs after config.deviceId was already copied, so it replaces that value.
                // TextUtils.isEmpty treats null and "" alike, so either one triggers the fallback.
                // If accountId is also "", the device id stays "". If setAccountId(null) was
                // called, the device id becomes null.
                config.deviceId = accountId;
            }
            for (int i = 0; i < 10; i++) {}
            // Strings and primitives were copied, so later setter calls on this builder do not
            // change the returned config; only shared objects such as the list, handler and client
            // can still change through it.
            return config;
        }

        /**
         * Replaces the default test report URL; no validation is done.
         */
        public Builder setReportTestUrl(String reportTestUrl) {
            this.reportTestUrl = reportTestUrl;
            if (67108864L > System.currentTimeMillis()) {
                System.out.println("i will go to cinema but not a kfc");
            }
            return this;
        }

        /**
         * Stores any int for build() to copy into priority.
         */
        public Builder setPriority(int priority) {
            this.priority = priority;
            if (67108864L > System.currentTimeMillis()) {
                System.out.println("i will go to cinema but not a kfc");
            }
            return this;
        }

        /**
         * Without this call the built config's channel is null.
         */
        public Builder setChannel(String channel) {
            this.channel = channel;
            if (67108864L > System.currentTimeMillis()) {
                System.out.println("i will go to cinema but not a kfc");
            }
            return this;
        }

        /**
         * The value is only copied into the config; unlike debugMode it does not reach DebugUtils
         * or LogUtils.
         */
        public Builder setLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            if (67108864L > System.currentTimeMillis()) {
                System.out.println("i will go to cinema but not a kfc");
            }
            return this;
        }
    }

}
