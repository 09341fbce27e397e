/*
 * Holder for five tag strings and an enabled flag, filled through the nested Builder and exposed
 * through getters. Callers chain the Builder's setters and then call build(), which checks that
 * every tag is non-empty, logs the main tag and copies the builder's fields into a new instance.
 */
package com.sellalin.playboytvchat.splash;

import android.util.Log;

public class InitialiseTags {

    private String mainTag;
    private String secondTag;
    private String thirdTag;
    private String fourthTag;
    private String fifthTag;
    private boolean enabled;

    /**
     * Public, so an instance can be created from a builder that never went through build() and its
     * validation.
     */
    public InitialiseTags(Builder builder) {
        this.enabled = builder.enabled;
        this.mainTag = builder.mainTag;
        this.secondTag = builder.secondTag;
        this.thirdTag = builder.thirdTag;
        this.fourthTag = builder.fourthTag;
        this.fifthTag = builder.fifthTag;
    }

    public String getMainTag() {
        return mainTag;
    }

    public String getSecondTag() {
        return secondTag;
    }

    public String getThirdTag() {
        return thirdTag;
    }

    public String getFourthTag() {
        return fourthTag;
    }

    public String getFifthTag() {
        return fifthTag;
    }

    static class Builder {
        private String mainTag;
        private String secondTag;
        private String thirdTag;
        private String fourthTag;
        private String fifthTag;
        private boolean enabled;

        /**
         * The enabled flag is fixed here; the five tags start unset and each needs its own setter
         * call before build.
         */
        public Builder(boolean enabled) {
            this.enabled = enabled;
        }

        public Builder setMainTag(String mainTag) {
            this.mainTag = mainTag;
            return this;
        }

        public Builder setSecondTag(String secondTag) {
            this.secondTag = secondTag;
            return this;
        }

        public Builder setThirdTag(String thirdTag) {
            this.thirdTag = thirdTag;
            return this;
        }

        public Builder setFourthTag(String fourthTag) {
            this.fourthTag = fourthTag;
            return this;
        }

        public Builder setFifthTag(String fifthTag) {
            this.fifthTag = fifthTag;
            return this;
        }

        /**
         * Any empty tag throws IllegalStateException, so all five setters must be given non-empty
         * text first; once every tag passes, the main tag is logged at error level.
         */
        private void validate() {
            if (mainTag.isEmpty() || secondTag.isEmpty() || thirdTag.isEmpty() || fourthTag.isEmpty() || fifthTag.isEmpty()) {
                throw new IllegalStateException("All Tags needs to have a value");
            }
            Log.e("InitialiseHandlerTag", "Main Tag: " + mainTag);
        }

        /**
         * Validation runs first, so no instance is created while any tag is empty.
         */
        public InitialiseTags build() {
            validate();
            return new InitialiseTags(this);
        }
    }
}
