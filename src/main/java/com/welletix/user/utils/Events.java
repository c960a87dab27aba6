package com.welletix.user.utils;

/**
 * Messages posted on the GlobalBus.
 */
public class Events {

    /**
     * A message from an activity to its fragments, or back, such as "refresh_language".
     */
    public static class FragmentActivityMessage {
        private String message;

        /**
         * EventBus delivers by class, so every subscriber to this type receives each message.
         */
        public FragmentActivityMessage(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
