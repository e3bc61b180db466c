/*
 * Stand-in for the Firebase client's ServerValue: the TIMESTAMP placeholder, replaced by the
 * current time in milliseconds when a write is applied (see Values.toTree).
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
