/*
 * Message types posted on EventBus between the guest pages and their host. ActivityMessage carries
 * a text tag and an int position, which stays 0 when the one-argument constructor is used.
 * passBundle wraps a Bundle for handing data along.
 */
package com.solvitec.visitormanagement.newGuest;

import android.os.Bundle;

public class Events {

    public static class ActivityMessage{

        private String message;
        private int position;

        public ActivityMessage(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public ActivityMessage(String message, int position) {
            this.message = message;
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }

    public static class passBundle{

        private Bundle bundle;

        public passBundle(Bundle bundle) {
            this.bundle = bundle;
        }

        public Bundle getBundle() {
            return bundle;
        }
    }
}
