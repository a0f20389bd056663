/*
 * Stand-in for the Acp permission library's request options (com.mylhyl.acp.AcpOptions).
 */
package com.mylhyl.acp;

public class AcpOptions {
    final String[] permissions;
    final String deniedMessage;

    private AcpOptions(Builder builder) {
        permissions = builder.permissions;
        deniedMessage = builder.deniedMessage;
    }

    public static class Builder {
        private String[] permissions = new String[0];
        private String deniedMessage;

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setDeniedMessage(String deniedMessage) {
            this.deniedMessage = deniedMessage;
            return this;
        }

        /**
         * The rationale belongs to the system dialog, which this stand-in does not show.
         */
        public Builder setRationalMessage(String rationalMessage) {
            return this;
        }

        public AcpOptions build() {
            return new AcpOptions(this);
        }
    }
}
