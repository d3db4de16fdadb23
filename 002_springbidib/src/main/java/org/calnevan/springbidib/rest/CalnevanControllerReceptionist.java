/*
 * Checks the raw order values of one request and gathers them into a CalnevanDocket. Each helper
 * appends what it saw, or why it failed, to one ToStringBuilder and sets the invalid flag on
 * failure; the builder's text becomes the docket message and the flag its validity. Failing fields
 * still yield a value, mostly a default, so a docket is always built.
 */
package org.calnevan.springbidib.rest;

import java.util.Optional;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class CalnevanControllerReceptionist {

    /**
     * Kept on the object between calls, so fillOut clears it first; otherwise one bad request
     * would mark every later docket invalid.
     */
    private boolean invalid = false;

    public CalnevanDocket fillOut(final String uid, final String nodeAddr, Optional<String> signatureOpt, Optional<String> pVersionOpt,
            Optional<String> prodStringOpt, Optional<String> userStringOpt, Optional<String> timeoutOpt, Optional<String> sendDisableOpt,
            Optional<String> serviceTypeOpt) throws IllegalArgumentException {
        invalid = false;

        ToStringBuilder msgBuilder = new ToStringBuilder(this, ToStringStyle.NO_CLASS_NAME_STYLE);
        String uidChecked = uid(uid, "UID", msgBuilder);
        msgBuilder.append("msgAddr", nodeAddr);
        String signature = signature(signatureOpt, msgBuilder);

        CalnevanDescriptor2 descriptor = new CalnevanDescriptor2(uidChecked, pVersionOpt, prodStringOpt, userStringOpt);
        pVersionOpt.ifPresent(pVersion -> msgBuilder.append("p-version", pVersion));
        prodStringOpt.ifPresent(prodString -> msgBuilder.append("prod-string", prodString));
        userStringOpt.ifPresent(userString -> msgBuilder.append("user-string", userString));
        // A missing service type becomes IN_XXX and is not checked.
        String serviceType = serviceTypeOpt.orElse("IN_XXX");

        int timeout = timeout(timeoutOpt, msgBuilder);
        // send-disable never makes the docket invalid; it is only appended when present.
        Optional<Boolean> isSendDisableOpt = sendDisable(sendDisableOpt);
        isSendDisableOpt.ifPresent(sendDisable -> msgBuilder.append("send-disable", sendDisable));

        return new CalnevanDocket(descriptor, nodeAddr, invalid, signature, serviceType, timeout, isSendDisableOpt, msgBuilder.toString());
    }

    private String uid(String uid, String uidType, ToStringBuilder msgBuilder) {
        // The uid is returned unchanged even when it fails the pattern; only the flag and the
        // message record the failure.
        if (!uid.matches(CalnevanMessageUtils.MATCH_UID)) {
            msgBuilder.append("wrong " + uidType, uid);
            msgBuilder.append("should match", CalnevanMessageUtils.MATCH_UID);
            invalid = true;
        } else {
            msgBuilder.append(uidType, uid);
        }
        return uid;
    }

    private String signature(Optional<String> signatureOpt, ToStringBuilder msgBuilder) {
        if (signatureOpt.isPresent()) {
            String signature = signatureOpt.get();
            // A signature with the emitter prefix is returned as given; one without marks the
            // docket invalid and is replaced by the default.
            if (signature.startsWith(CalnevanMessageUtils.EMITTER)) {
                msgBuilder.append("default signature", CalnevanMessageUtils.SIGNATURE_DEFAULT);
                return signature;
            } else {
                msgBuilder.append("wrong emitter", signature);
                msgBuilder.append("should start with", CalnevanMessageUtils.EMITTER);
                invalid = true;
            }
        } else {
            msgBuilder.append("default signature", CalnevanMessageUtils.SIGNATURE_DEFAULT);
        }
        return CalnevanMessageUtils.SIGNATURE_DEFAULT;
    }

    private int timeout(Optional<String> timeoutSecOpt, ToStringBuilder msgBuilder) {
        if (timeoutSecOpt.isPresent()) {
            String timeoutSecStr = timeoutSecOpt.get();
            // Parsed only after the pattern matches; a matching value above 255, for example 300,
            // is still logged as wrong, marks the docket invalid and yields the default timeout.
            if (timeoutSecStr.matches(CalnevanMessageUtils.MATCH_TIMEOUT)) {
                msgBuilder.append("timeout[ms]", timeoutSecStr);
                int timeoutSec = Integer.valueOf(timeoutSecStr);
                if (timeoutSec <= 255) {
                    return timeoutSec;
                }
            }
            msgBuilder.append("wrong timeout", timeoutSecStr);
            msgBuilder.append("should match", CalnevanMessageUtils.MATCH_TIMEOUT);
            msgBuilder.append("and max", 255);
            invalid = true;
        } else {
            msgBuilder.append("default timeout", CalnevanMessageUtils.TIMEOUT_DEFAULT_SEC);
        }
        return CalnevanMessageUtils.TIMEOUT_DEFAULT_SEC;
    }

    @SuppressWarnings("unused")
    private Optional<Boolean> sendDisable(Optional<String> sendDisableOpt) {
        if (sendDisableOpt.isPresent()) {
            // Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1"
            // become false rather than an error.
            return Optional.of(Boolean.valueOf(sendDisableOpt.get()));
        } else {
            return Optional.empty();
        }
    }
}
