// Stand-in for BluetoothKit (not served): what a search reports.
package com.inuker.bluetooth.library.search.response;

import com.inuker.bluetooth.library.search.SearchResult;

public interface SearchResponse {
    void onSearchStarted();

    void onDeviceFounded(SearchResult result);

    void onSearchStopped();

    void onSearchCanceled();
}
