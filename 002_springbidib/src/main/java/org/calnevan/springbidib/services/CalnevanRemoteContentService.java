/*
 * Builds reverse lookup tables from the constant fields of CalnevanMessages by reflection, mapping
 * each numeric code back to its constant name, and uses them to label messages and to wrap them
 * into outgoing generic messages. The two static name lists are filled when the class loads,
 * before any instance exists, and every instance map filters those names out. messageType resolves
 * guest and local messages one level deeper by appending the name of the embedded subtype.
 * formatCalnevanMessage renders one message with a caller-supplied type name, plus size, address,
 * sequence and a hex or text view of its data.
 */
package org.calnevan.springbidib.services;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanGenericMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanGenericNumerableMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageSender;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

/**
 * Utility service (deprecated)
 */
@Deprecated
public class CalnevanRemoteContentService implements CalnevanLocalSimpleMessageSender
{
    // message group offsets, excluded from the message type lookup
    private static List<String> offsets = new java.util.ArrayList<>();
    /**
     * Names of constants left out of every lookup map; filled by the second static block, so the
     * instance field initializers can read it.
     */
    private static List<String> deprecateds;

    static {
        // These names start with MSG_, so without this exclusion their values would enter
        // messageTypes alongside real message codes.
        offsets.add("MSG_DSTRM");
        offsets.add("MSG_DSYS");
        offsets.add("MSG_DFC");
        offsets.add("MSG_DBM");
        offsets.add("MSG_DBST");
        offsets.add("MSG_DACC");
        offsets.add("MSG_DACC");
        offsets.add("MSG_DLC");
        offsets.add("MSG_DMAC");
        offsets.add("MSG_DDIS");
        offsets.add("MSG_DGEN");
        offsets.add("MSG_DLOCAL");
        offsets.add("MSG_USTRM");
        offsets.add("MSG_USYS");
        offsets.add("MSG_UFC");
        offsets.add("MSG_UBM");
        offsets.add("MSG_UBST");
        offsets.add("MSG_UACC");
        offsets.add("MSG_ULC");
        offsets.add("MSG_UMAC");
        offsets.add("MSG_UDIS");
        offsets.add("MSG_UGEN");
        offsets.add("MSG_ULOCAL");
    }

    static {
        deprecateds = new java.util.ArrayList<>();
        deprecateds.add("MSG_LC_CONFIG_SET");
        deprecateds.add("MSG_LC_CONFIG_GET");
        deprecateds.add("MSG_LC_KEY_QUERY");
        deprecateds.add("MSG_LC_OUTPUT_QUERY");

        deprecateds.add("MSG_LOGON_ACK");
        deprecateds.add("MSG_LOGON_REJECTED");
        deprecateds.add("MSG_BM_BLOCK_CV");
        deprecateds.add("MSG_BOOST_CURRENT");

        deprecateds.add("MSG_LC_CONFIG");
        deprecateds.add("MSG_LC_KEY");
        deprecateds.add("MGS_LC_MAPPING");
        deprecateds.add("MSG_LOGON");
        deprecateds.add("MSG_BM_RCPLUS");
        
        // Specific range for deprecated calnevan features
        deprecateds.add("FEATURE_BST_CV_AVAILABLE");
        deprecateds.add("FEATURE_BST_CV_ON");

        deprecateds.add("FEATURE_SWITCH_CONFIG_AVAILABLE");
        deprecateds.add("FEATURE_CTRL_SPORT_COUNT");
        deprecateds.add("FEATURE_CTRL_LPORT_COUNT");
        deprecateds.add("FEATURE_CTRL_ANALOG_COUNT");
        deprecateds.add("FEATURE_SPORT_CONFIG_AVAILABLE");
        deprecateds.add("FEATURE_GEN_RCPLUS_AVAILABLE");
    }
    
    /**
     * Keys are the low 8 bits of each constant's int value, cast to a signed byte; for example a
     * constant 0x81 is stored under (byte) -127 and found again by messageType(0x81) through the
     * same mask and cast.
     */
    private final Map<Byte, String> messageTypes = createAttributeMap("MSG_");
    private final Map<Byte, String> linkTypes = createAttributeMap("CALNEVAN_LINK_");
    /**
     * The feature map keeps the masked value as an Integer in 0..255 rather than a byte, so
     * calnevanFeatureName can compare it against plain int tokens.
     */
    private final Map<Integer, String> calnevanFeatures = createAttributeMapInt("FEATURE_");

    private Map<Byte, String> createAttributeMap(final String msgPrefix) {
        // Scans every declared field, and keyMapper reads each with getInt(null), so matching
        // fields must be static and readable as int; Collectors.toMap throws IllegalStateException
        // if two kept fields share the same masked value.
        return Stream.of(CalnevanMessages.class.getDeclaredFields())
                .filter(field -> field.getName().startsWith(msgPrefix))
                .filter(field -> !offsets.contains(field.getName()))
                .filter(field -> !deprecateds.contains(field.getName()))
                .collect(Collectors.toMap(field -> keyMapper(field), field -> field.getName()));
    }

    private Byte keyMapper(final java.lang.reflect.Field field) {
        try {
            // Reflection failures, such as a field whose type cannot widen to int, are rethrown
            // unchecked so they escape the stream lambda and abort building the map, and with it
            // construction of the service.
            return (byte) (field.getInt(null) & 0xFF);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    
    private Map<Integer, String> createAttributeMapInt(final String msgPrefix) {
        return Stream.of(CalnevanMessages.class.getDeclaredFields())
                .filter(field -> field.getName().startsWith(msgPrefix))
                .filter(field -> !offsets.contains(field.getName()))
                .filter(field -> !deprecateds.contains(field.getName()))
                .collect(Collectors.toMap(field -> keyMapperInt(field), field -> field.getName()));
    }

    private Integer keyMapperInt(final java.lang.reflect.Field field) {
        try {
            // Same masking as keyMapper, but the result stays an int in 0..255.
            return (field.getInt(null) & 0xFF);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private String linkType(int msgType) {
        // Link codes with no matching CALNEVAN_LINK_ constant yield "UNKNOWN" rather than null.
        return linkTypes.getOrDefault((byte) (msgType & 0xFF), "UNKNOWN");
    }

    private boolean isLocalLink(byte subtype) {
        // The subtype is compared as an unsigned value 0..255, so a byte such as (byte) 0xF0
        // counts as 240.
        return CalnevanMessages.MSG_LOCAL_LINK == (subtype & 0xFF);
    }

    public String formatCalnevanMessage(CalnevanMessage calnevanMessage, String typeName, String comment, boolean withMsgNum) {
        byte[] payload = calnevanMessage.input();
        byte size = (byte) calnevanMessage.msgLen();
        // Without withMsgNum the sequence field shows the placeholder nn instead of two hex
        // digits.
        String num = withMsgNum ? String.format("%02x", Integer.valueOf(calnevanMessage.msgNum())) : "nn";
        String raw = CalnevanByteUtils.formatHexWithDash(payload);
        String addrS = CalnevanByteUtils.formatHexWithDash(calnevanMessage.msgAddr());
        String dataS = computeDataView(payload);
        String dashAndComment = StringUtils.isEmpty(comment) ? "" : (" - " + comment);
        // Output shape is "TYPE - size:05 addr:.. seq:nn, dat:... [raw] - comment"; the comment
        // suffix is left off when the comment is null or empty.
        return String.format("%s - size:%02x addr:%s seq:%s, dat:%s [%s]%s", typeName, Integer.valueOf(size),
                addrS, num, dataS, raw, dashAndComment);
    }

    private String computeDataView(byte[] payload) {
        byte type = CalnevanMessageUtils.type(payload);
        byte[] data = CalnevanMessageUtils.dataFromPayload(payload);
        // For local link messages the first data byte is skipped and only the bytes after it are
        // rendered; all other types show every data byte.
        if (isLocalLink(type)) {
            return CalnevanByteUtils.formatHexWithDashOrText(Arrays.copyOfRange(data, 1, data.length));
        } else {
            return CalnevanByteUtils.formatHexWithDashOrText(data);
        }

    }

    public String messageType(int msgType) {
        return messageTypes.getOrDefault((byte) (msgType & 0xFF), "UNKNOWN");
    }

    public String messageType(byte[] payload) {
        // The type byte widens to int with its sign, so (byte) 0x90 becomes -112; this is why most
        // case labels are cast to byte, so that they match those negative values.
        int msgType = CalnevanMessageUtils.type(payload);
        String msgToken = messageType(msgType);
        if (StringUtils.isEmpty(msgToken)) {
            return "not defined";
        }
        StringBuilder builder = new StringBuilder(msgToken);
        try {
            // message types carrying an embedded message or link subtype
            switch (msgType) {
            // Guest send requests append the name of the message carried inside the guest payload,
            // read by subtypeGuestSend.
            case (byte) CalnevanMessages.MSG_GUEST_REQ_SEND: {
                builder.append(" + ").append(messageType(CalnevanMessageUtils.subtypeGuestSend(payload)));
                break;
            }
            case (byte) CalnevanMessages.MSG_LOCAL_BIDIB_UP:
            case CalnevanMessages.MSG_LOCAL_BIDIB_DOWN: {
                builder.append(" + ").append(messageType(CalnevanMessageUtils.subtype(payload)));
                break;
            }
            // Local link messages resolve their subtype against linkTypes instead of messageTypes.
            case (byte) CalnevanMessages.MSG_LOCAL_LINK: {
                builder.append(" + ").append(linkType(CalnevanMessageUtils.subtype(payload)));
                break;
            }
            case CalnevanMessages.MSG_GUEST_RESP_NOTIFY: {
                builder.append(" + ").append(messageType(CalnevanMessageUtils.subtypeGuestNotify(payload)));
                break;
            }
            default:
                break;
            }
        } catch (Exception e) {
            builder.append(" >>> ").append(e.getLocalizedMessage());
        }
        return builder.toString();
    }

    public Optional<Integer> calnevanFeatureNumber(String calnevanFeatureName) {
        // Linear search by value; returns empty when no kept feature constant has that name, which
        // includes deprecated features filtered out when the map was built.
        return calnevanFeatures.entrySet().stream().filter(entry -> entry.getValue().equals(calnevanFeatureName))
                .map(entry -> entry.getKey()).findFirst();
    }

    public String calnevanFeatureName(final int token) {
        // Linear scan over the entries; tokens outside 0..255 never match because every key was
        // masked, and they fall through to UNKNOWN_FEATURE.
        final Optional<String> nameOpt = this.calnevanFeatures.entrySet().stream().filter(entry -> entry.getKey() == token)
            .map(entry -> entry.getValue()).findFirst();
        if (nameOpt.isPresent()) {
            return nameOpt.get();
        }
        return "UNKNOWN_FEATURE";
    }

    public CalnevanMessageOut createGenericMessage(byte[] payload) {
        // always return a defined object :-)
        final CalnevanMessage calnevanMessage = CalnevanMessageUtils.createCalnevanMessage(payload);
        // The type name comes from the parsed message's type code, so an unregistered code yields
        // "UNKNOWN" rather than an error.
        final String msgToken = this.messageType(calnevanMessage.msgType());

        return new CalnevanGenericMessage(Optional.of(calnevanMessage), msgToken);
    }

    public CalnevanMessageOut createGenericMessage(CalnevanMessage message, byte[] msgAddr) {
        // always return a defined object :-)
        final CalnevanMessage calnevanMessage = message.withMsgAddr(msgAddr);

        // The result of withMsgAddr, not the message passed in, is looked up and wrapped.
        final String msgToken = this.messageType(calnevanMessage.msgType());
        return new CalnevanGenericMessage(Optional.of(calnevanMessage), msgToken);
    }

    public CalnevanMessageOut createGenericNumerableMessage(CalnevanMessage message, byte[] msgAddr) {
        // always return a defined object :-)
        final CalnevanMessage calnevanMessage = message.withMsgAddr(msgAddr);

        final String msgToken = this.messageType(calnevanMessage.msgType());
        // Same steps as the address overload of createGenericMessage, but the result is wrapped in
        // CalnevanGenericNumerableMessage.
        return new CalnevanGenericNumerableMessage(Optional.of(calnevanMessage), msgToken);
    }
}
