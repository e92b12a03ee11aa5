/*
 * Holds seven update settings that start with decoded defaults, plus a signing key, all replaced
 * from constructor arguments.
 */
package app.backup;

import app.strings.StringDecoder;

/**
 * Holds update settings; every value starts with a default and is replaced by the constructor.
 */
public final class UpdateConfig {

    /**
     * Field initializers run before the constructor body, so these defaults are decoded on every
     * construction and then overwritten; signingKey has no default because it is final and
     * assigned once.
     */
    public String host = StringDecoder.decode(-82152758373896L);
    public String apiPath = StringDecoder.decode(-82195708046856L);
    public String cdnUrl = StringDecoder.decode(-82238657719816L);
    public String userAgent = StringDecoder.decode(-82260132556296L);
    public String channel = StringDecoder.decode(-82268722490888L);
    public String locale = StringDecoder.decode(-82315967131144L);
    public String region = StringDecoder.decode(-82324557065736L);
    public final String signingKey;

    public UpdateConfig(String host, String apiPath, String cdnUrl,
                        String userAgent, String channel, String locale,
                        String region, String signingKey) {
        StringDecoder.decode(-82333147000328L);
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
