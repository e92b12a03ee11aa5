package app.backup;

import app.strings.StringHolder;

/**
 * Holds update settings; every value starts with a default and is replaced by the constructor.
 */
public final class UpdateConfig {

    /**
     * The constructor overwrites all of these defaults.
     */
    public String host = StringHolder.decode(-82152758373896L);
    public String apiPath = StringHolder.decode(-82195708046856L);
    public String cdnUrl = StringHolder.decode(-82238657719816L);
    public String userAgent = StringHolder.decode(-82260132556296L);
    public String channel = StringHolder.decode(-82268722490888L);
    public String locale = StringHolder.decode(-82315967131144L);
    public String region = StringHolder.decode(-82324557065736L);
    /**
     * The signing key has no default and is set only by the constructor.
     */
    public final String signingKey;

    public UpdateConfig(String host, String apiPath, String cdnUrl,
                        String userAgent, String channel, String locale,
                        String region, String signingKey) {
        StringHolder.decode(-82333147000328L);
        // Arguments are stored unchecked, so null values are kept.
        this.host = host;
        this.apiPath = apiPath;
        this.cdnUrl = cdnUrl;
        this.userAgent = userAgent;
        this.channel = channel;
        this.locale = locale;
        this.region = region;
        this.signingKey = signingKey;
    }
}
