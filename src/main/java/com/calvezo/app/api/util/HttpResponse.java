/*
 * Plain mutable holder for one response; all three values can be replaced after construction
 * through the setters.
 */
package com.calvezo.app.api.util;

/**
 * Result of an HttpClient request: the body (empty on an error status), the status message (or
 * the backend's "reason") and the status code.
 */
public class HttpResponse {
    private String mContent;
    private String mResponseMessage;
    private int mResponseCode;

    /**
     * Arguments are content, message and code in that order, for example ("", "Not Found", 404)
     * for a failed request.
     */
    public HttpResponse(String content, String responseMessage, int responseCode) {
        mContent = content;
        mResponseMessage = responseMessage;
        mResponseCode = responseCode;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getResponseMessage() {
        return mResponseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        mResponseMessage = responseMessage;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }
}
