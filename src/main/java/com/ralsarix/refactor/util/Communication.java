/*
 * String constants that name message fields and the type tags for a connect request and its
 * success reply. Each TYPE string equals the binary name of its nested class.
 */
package com.ralsarix.refactor.util;

public class Communication {
    public static final String MESSAGE_TYPE = "type";
    public static final String MESSAGE = "message";

    public static final class Connect {
        public static final String TYPE = "com.ralsarix.refactor.util.Communication$Connect";
        public static final String DEVICE = "device";
    }

    public static final class ConnectSuccess {
        public static final String TYPE = "com.ralsarix.refactor.util.Communication$ConnectSuccess";
    }
}
