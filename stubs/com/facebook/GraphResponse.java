// Stand-in for the Facebook SDK Graph API response (com.facebook.GraphResponse).
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
