// Stand-in for IabResult of Google's TrivialDrive in-app billing helper (not served by any
// registry): the outcome of an IabHelper operation.
package com.example.android.trivialdrivesample.util;

public class IabResult {

    private final int m_response;
    private final String m_message;

    public IabResult(int p_response, String p_message) {
        m_response = p_response;
        // Kept as given; the real class appends the response's description to the message.
        m_message = p_message;
    }

    public boolean isSuccess() {
        return m_response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + m_message + " (response: " + m_response + ")";
    }
}
