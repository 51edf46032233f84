/*
 * Holds the connection settings for the hexa transport. Gson fills the annotated fields from JSON
 * keys such as "Server" and "Port", and the Builder assembles the same values in code. There are
 * no setters, so the values stay fixed once parsed or built. Lists are stored by reference, so
 * later changes to a list that was passed in show up here too.
 */
package tech.zenvirex;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HexaConfig {

    @Nullable
    @SerializedName("Server")
    private String server;

    @Nullable
    @SerializedName("Key")
    private String key;

    @Nullable
    @SerializedName("AntiBlockMode")
    private List<String> antiblockMode;

    @Nullable
    @SerializedName("AntiBlockURL")
    private String antiblockUrl;

    /**
     * Stays 0 when the JSON has no "Port" key, because Gson leaves absent fields at their default;
     * connectPort behaves the same way.
     */
    @SerializedName("Port")
    private int port;

    /**
     * Read from the JSON key "ConnectPort2", not from a key spelled like the field.
     */
    @SerializedName("ConnectPort2")
    private int connectPort;

    /**
     * HexaTransport.onStartVpn appends these entries to the route list it hands to the engine's
     * start.
     */
    @Nullable
    @SerializedName("RouteExclusionList")
    private List<String> routeExclusionList;

    /**
     * Has no SerializedName, so Gson matches it to the JSON key "platform", spelled as the field
     * name.
     */
    @Nullable
    private String platform;

    /**
     * Gson can create the object through this no-argument constructor even though it is private,
     * then set the fields by reflection.
     */
    private HexaConfig(){

    }

    /**
     * Copies each Builder field, so later Builder calls do not change this instance; the list
     * contents are still shared.
     */
    private HexaConfig(@NonNull Builder builder) {
        this.platform = builder.platform;
        this.antiblockMode = builder.antiblockMode;
        this.antiblockUrl = builder.antiblockUrl;
        this.key = builder.key;
        this.server = builder.server;
        this.port = builder.port;
        this.connectPort = builder.connectPort;
        this.routeExclusionList = builder.routeExclusionList;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @Nullable
    public String getPlatform() {
        return platform;
    }

    @Nullable
    public List<String> getAntiblockMode() {
        return antiblockMode;
    }

    @Nullable
    public String getAntiblockUrl() {
        return antiblockUrl;
    }

    @Nullable
    public String getKey() {
        return key;
    }

    @Nullable
    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public int getConnectPort() {
        return connectPort;
    }

    @Nullable
    public List<String> getRouteExclusionList() {
        return routeExclusionList;
    }

    /**
     * Each setter stores its value and returns the same Builder for chaining; fields never set
     * stay null or 0 in the built config.
     */
    public static final class Builder {
        @Nullable
        private String platform;

        @Nullable
        private List<String> antiblockMode;

        @Nullable
        private String antiblockUrl;

        @Nullable
        private String key;

        @Nullable
        private String server;

        private int port;

        private int connectPort;

        @Nullable
        private List<String> routeExclusionList;

        private Builder() {
        }

        @NonNull
        public Builder platform(@Nullable String val) {
            platform = val;
            return this;
        }

        @NonNull
        public Builder antiblockMode(@Nullable List<String> val) {
            antiblockMode = val;
            return this;
        }

        @NonNull
        public Builder antiblockUrl(@Nullable String val) {
            antiblockUrl = val;
            return this;
        }

        @NonNull
        public Builder key(@Nullable String val) {
            key = val;
            return this;
        }

        @NonNull
        public Builder server(@Nullable String val) {
            server = val;
            return this;
        }

        @NonNull
        public Builder port(int val) {
            port = val;
            return this;
        }

        @NonNull
        public Builder connectPort(int val) {
            connectPort = val;
            return this;
        }

        @NonNull
        public Builder routeExclusionList(@Nullable List<String> val) {
            routeExclusionList = val;
            return this;
        }

        /**
         * Each call returns a new, independent config, so one Builder can produce several.
         */
        @NonNull
        public HexaConfig build() {
            return new HexaConfig(this);
        }
    }
}
