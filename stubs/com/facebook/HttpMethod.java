// Stand-in for the Facebook SDK Graph API method (com.facebook.HttpMethod).
package com.facebook;

public enum HttpMethod {
    DELETE
}
