// Stand-in for BluetoothKit (not served): the steps of a search, in order, each an LE or a
// classic scan. There is no radio, so the durations are not kept.
package com.inuker.bluetooth.library.search;

import java.util.ArrayList;
import java.util.List;

public class SearchRequest {
    /** One entry a step: true for an LE scan, false for a classic one. */
    public final List<Boolean> leSteps;

    private SearchRequest(List<Boolean> leSteps) {
        this.leSteps = leSteps;
    }

    public static class Builder {
        private final List<Boolean> leSteps = new ArrayList<>();

        public Builder searchBluetoothLeDevice(int duration, int times) {
            for (int i = 0; i < times; i++) {
                leSteps.add(true);
            }
            return this;
        }

        public Builder searchBluetoothLeDevice(int duration) {
            return searchBluetoothLeDevice(duration, 1);
        }

        public Builder searchBluetoothClassicDevice(int duration) {
            leSteps.add(false);
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(leSteps);
        }
    }
}
