/*
 * Stand-in for the Firebase client's FirebaseOptions: only the application id that a named
 * FirebaseApp is created with.
 */
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId;

    private FirebaseOptions(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public static final class Builder {
        private String applicationId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public FirebaseOptions build() {
            if (applicationId == null || applicationId.isEmpty()) {
                throw new IllegalArgumentException("ApplicationId must be set.");
            }
            return new FirebaseOptions(applicationId);
        }
    }
}
