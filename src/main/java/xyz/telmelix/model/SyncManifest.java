/*
 * Holds the remote manifest's version, server name, base URL and file list, and converts it to and
 * from pretty-printed JSON with Gson; snake_case keys map to the camelCase fields.
 */
package xyz.telmelix.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * Model mapping the remote sync manifest.
 */
public final class SyncManifest {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public int version = 1;

    @SerializedName("server_name")
    public String serverName = "Example Network";

    @SerializedName("base_url")
    public String baseUrl = "https://sync.modpack-host.example";

    /**
     * Defaults to an immutable empty list, which Gson replaces when the JSON carries a files
     * array.
     */
    public List<SyncFileEntry> files = Collections.emptyList();

    public static SyncManifest fromJson(String json) {
        return GSON.fromJson(json, SyncManifest.class);
    }

    public String toJson() {
        return GSON.toJson(this);
    }
}
