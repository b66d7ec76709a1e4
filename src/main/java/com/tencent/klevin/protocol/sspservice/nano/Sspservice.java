package com.tencent.klevin.protocol.sspservice.nano;

/**
 * The messages of the ad service's protocol that the SDK reads: a response, one of its ads with
 * the ad's creative data, and the ad position that asked for it.
 */
public final class Sspservice {

    public static final class SspResponse {
        public String requestId;
    }

    public static final class Ad {
        public Adm adm;
        /**
         * Tracking URLs, one list for each event: click, impression, play and close.
         */
        public String[] clickTrackUrls;
        public String[] impTrackUrls;
        public String[] playTrackUrls;
        public String[] closeTrackUrls;
    }

    public static final class Adm {
        /** When the ad was served, in milliseconds. */
        public long timestamp;
        public String packageName;
        public String downloadUrl;
    }

    /**
     * The ad position's id and how many ads it asks for.
     */
    public static final class Position {
        public long posId;
        public int adCount;
    }
}
