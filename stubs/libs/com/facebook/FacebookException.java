// Stand-in for the Facebook SDK's FacebookException: the error its share dialog throws.
package com.facebook;

public class FacebookException extends RuntimeException {

    /**
     * Only the message constructor is defined here; the Facebook SDK's class also has constructors
     * that take a cause.
     */
    public FacebookException(String message) {
        super(message);
    }
}
