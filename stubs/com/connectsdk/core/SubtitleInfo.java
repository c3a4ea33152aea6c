/* Stand-in for Connect SDK (not served): no network discovery; the renderers that the stand-in's setting lists are found, and they fetch what they are told to play or open over HTTP, as a TV would. */
package com.connectsdk.core;

public class SubtitleInfo {
    private final String url;
    private final String mimeType;
    private final String label;

    public SubtitleInfo(String url, String mimeType, String label) {
        this.url = url;
        this.mimeType = mimeType;
        this.label = label;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getLabel() {
        return label;
    }
}
