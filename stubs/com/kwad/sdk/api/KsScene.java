// Stand-in for the outside ad SDK's ad request: the position id, the orientation, the reward
// callback's extra data and how many ads to load (one unless adNum says otherwise).
package com.kwad.sdk.api;

import java.util.Map;

public class KsScene {
    final long posId;
    final int screenOrientation;
    final Map<String, String> rewardCallbackExtraData;
    final int adNum;

    private KsScene(Builder builder) {
        posId = builder.posId;
        screenOrientation = builder.screenOrientation;
        rewardCallbackExtraData = builder.rewardCallbackExtraData;
        adNum = builder.adNum;
    }

    public static class Builder {
        private final long posId;
        private int screenOrientation;
        private Map<String, String> rewardCallbackExtraData;
        private int adNum = 1;

        public Builder(long posId) {
            this.posId = posId;
        }

        public Builder screenOrientation(int screenOrientation) {
            this.screenOrientation = screenOrientation;
            return this;
        }

        public Builder rewardCallbackExtraData(Map<String, String> extraData) {
            this.rewardCallbackExtraData = extraData;
            return this;
        }

        public Builder adNum(int adNum) {
            this.adNum = adNum;
            return this;
        }

        public KsScene build() {
            return new KsScene(this);
        }
    }
}
