/*
 * Copies selected descriptor settings into public static fields so that code without the Spring
 * bean can read them.
 */
package org.calnevan.springbidib.utils;

/**
 * Static holder for the descriptor settings taken from {@link CalnevanDescriptorProperties}.
 */
public class CalnevanDescriptorUtils {

    /**
     * These stay 0 or null until setProperties runs; each later call overwrites them.
     */
    public static int UID_LENGTH;
    public static int P_VERSION_LENGTH;
    // both must be equal
    public static int PROD_STRING_MAX_LENGTH;
    public static int USER_STRING_MAX_LENGTH;

    public static String PROD_STRING_DEFAULT;
    public static String USER_STRING_DEFAULT;

    /**
     * Hides the implicit class constructor
     */
    private CalnevanDescriptorUtils() {
    }

    /**
     * Copies only the lengths and the product and user string defaults; the UID bases, host name,
     * MAC and version default stay only in the bean.
     */
    public static void setProperties(CalnevanDescriptorProperties descriptorProperties) {

        UID_LENGTH = descriptorProperties.uidLength();
        P_VERSION_LENGTH = descriptorProperties.pVersionLength();
        PROD_STRING_MAX_LENGTH = descriptorProperties.prodStringMaxLength();
        USER_STRING_MAX_LENGTH = descriptorProperties.userStringMaxLength();

        PROD_STRING_DEFAULT = descriptorProperties.prodStringDefault();
        USER_STRING_DEFAULT = descriptorProperties.userStringDefault();
    }
}
