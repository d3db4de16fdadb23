/*
 * Builds lookup tables from the constants of CalnevanMessages by reflection and uses them to turn
 * raw message bytes into readable names and log lines. A static initializer fills two exclusion
 * lists, then scans the constant fields by name prefix to map message codes, link codes and
 * feature codes to their names. messageType and formatCalnevanMessage read the payload through
 * CalnevanMessageUtils and CalnevanByteUtils, and name the inner subtype of wrapper messages. The
 * feature methods search the feature map in either direction. The createGeneric methods wrap a
 * parsed or re-addressed message with its resolved type name.
 */
package org.calnevan.springbidib.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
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

public class CalnevanRemoteContentUtils implements CalnevanLocalSimpleMessageSender {

  /**
   * Constant names that start with "MSG_" but are kept out of every map, since they share the
   * prefix used to find real message codes.
   */
  private static final List<String> offsets = new ArrayList<>();
  /**
   * Names also kept out of the maps, so their codes resolve only if another kept constant has the
   * same code.
   */
  private static final List<String> deprecateds;
  /**
   * Keyed by the low byte of each constant as a signed byte: a code of 0x81 is stored under -127.
   */
  private static final Map<Byte, String> messageTypes;
  private static final Map<Byte, String> linkTypes;
  /**
   * Keyed by the low byte as an unsigned int from 0 to 255, so a code of 0x81 is stored under 129.
   */
  private static final Map<Integer, String> calnevanFeatures;

  /**
   * Both exclusion lists must be filled before the maps are built, because the stream filters read
   * them while they run; built earlier, the maps would take in excluded names, and a shared code
   * would then fail class initialization.
   */
  static
  {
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

    deprecateds = new ArrayList<>();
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
    deprecateds.add("FEATURE_BST_CV_AVAILABLE");
    deprecateds.add("FEATURE_BST_CV_ON");
    deprecateds.add("FEATURE_SWITCH_CONFIG_AVAILABLE");
    deprecateds.add("FEATURE_CTRL_SPORT_COUNT");
    deprecateds.add("FEATURE_CTRL_LPORT_COUNT");
    deprecateds.add("FEATURE_CTRL_ANALOG_COUNT");
    deprecateds.add("FEATURE_SPORT_CONFIG_AVAILABLE");
    deprecateds.add("FEATURE_GEN_RCPLUS_AVAILABLE");

    messageTypes = createAttributeMap("MSG_");
    linkTypes = createAttributeMap("CALNEVAN_LINK_");
    calnevanFeatures = createAttributeMapInt("FEATURE_");
  }

  private CalnevanRemoteContentUtils() {
  } // instance

  private static Map<Byte, String> createAttributeMap(final String msgPrefix) {

    // Collectors.toMap throws IllegalStateException when two kept fields reduce to the same low
    // byte, so the whole class fails to initialize; every field whose name has the prefix counts,
    // whatever its type.
    return Stream.of(CalnevanMessages.class.getDeclaredFields())
                 .filter((Field field) -> field.getName().startsWith(msgPrefix))
                 .filter((Field field) -> !offsets.contains(field.getName()))
                 .filter((Field field) -> !deprecateds.contains(field.getName()))
                 .collect(Collectors.toMap((Field field) -> keyMapper(field), (Field field) -> field.getName()));

  } // createAttributeMap

  private static Byte keyMapper(final Field field) {
    try {
      // getInt(null) reads a static field; a field whose type does not widen to int raises
      // IllegalArgumentException, rethrown unchecked so it can leave the stream lambda.
      return (byte) (field.getInt(null) & 0xFF);
    } catch( IllegalArgumentException | IllegalAccessException e ) {
      throw new IllegalArgumentException(e);
    }
  } // keyMapper

  private static Map<Integer, String> createAttributeMapInt(final String msgPrefix) {

    return Stream.of(CalnevanMessages.class.getDeclaredFields())
                 .filter((Field field) -> field.getName().startsWith(msgPrefix))
                 .filter((Field field) -> !offsets.contains(field.getName()))
                 .filter((Field field) -> !deprecateds.contains(field.getName()))
                 .collect(Collectors.toMap((Field field) -> keyMapperInt(field), (Field field) -> field.getName()));

  } // createAttributeMapInt

  private static Integer keyMapperInt(final Field field) {
    try {
      return field.getInt(null) & 0xFF;
    } catch( IllegalArgumentException | IllegalAccessException e ) {
      throw new IllegalArgumentException(e);
    }
  } // keyMapperInt

  private static String linkType(final int msgType) {
    // Link names use the same signed-byte keys, so 0x181 and 0x81 resolve to the same entry.
    return linkTypes.getOrDefault((byte) (msgType & 0xFF), "UNKNOWN");
  } // linkType

  private static boolean isLocalLink(final byte subtype) {
    return (byte) CalnevanMessages.MSG_LOCAL_LINK == subtype;
  } // isLocalLink

  public static String formatCalnevanMessage(final CalnevanMessage calnevanMessage, final String typeName, final String comment,
                                          final boolean withMsgNum) {

    byte[] payload = calnevanMessage.input();
    // Only the low byte of the length is kept, so a length of 0x105 prints as size:05.
    byte size = (byte) calnevanMessage.msgLen();
    String num = withMsgNum ? String.format("%02x", calnevanMessage.msgNum()) : "nn";
    String raw = CalnevanByteUtils.formatHexWithDash(payload);
    String addrS = CalnevanByteUtils.formatHexWithDash(calnevanMessage.msgAddr());
    String dataS = computeDataView(payload);
    // StringUtils.isEmpty treats null like "", so with no comment the line ends at the bracketed
    // raw bytes.
    String dashAndComment = StringUtils.isEmpty(comment) ? "" : " - " + comment;
    return String.format("%s - size:%02x addr:%s seq:%s, dat:%s [%s]%s", typeName, (int) size, addrS, num, dataS,
                               raw, dashAndComment);
  } // formatCalnevanMessage

  private static String computeDataView(final byte[] payload) {
    byte type = CalnevanMessageUtils.type(payload);
    byte[] data = CalnevanMessageUtils.dataFromPayload(payload);

    // For a local link message the first data byte is dropped; Arrays.copyOfRange throws
    // IllegalArgumentException when the data is empty, since start index 1 then exceeds length 0.
    if( isLocalLink(type) ) {
      return CalnevanByteUtils.formatHexWithDashOrText(Arrays.copyOfRange(data, 1, data.length));
    } else {
      return CalnevanByteUtils.formatHexWithDashOrText(data);
    }

  } // computeDataView

  public static String messageType(final int msgType) {
    // The code is masked before lookup, so -127 and 129 both find the constant with code 0x81;
    // unmapped codes give "UNKNOWN".
    return messageTypes.getOrDefault((byte) (msgType & 0xFF), "UNKNOWN");
  } // messageType

  public static String messageType(final byte[] payload) {
    // type returns a byte that widens with its sign, so a code of 0x81 arrives as -127; case
    // labels above 0x7F must therefore be cast to byte to match.
    int msgType = CalnevanMessageUtils.type(payload);
    String msgToken = messageType(msgType);

    if( StringUtils.isEmpty(msgToken) ) {
      return "not defined";
    }

    StringBuilder builder = new StringBuilder(msgToken);

    // Any exception while reading a subtype is caught, so the base name is still returned,
    // followed by " >>> " and the exception text.
    try {
      // message types that wrap another message type or a link type
      switch (msgType) {
      case (byte) CalnevanMessages.MSG_GUEST_REQ_SEND:
        builder.append(" + ").append(messageType(CalnevanMessageUtils.subtypeGuestSend(payload)));
        break;
      case (byte) CalnevanMessages.MSG_LOCAL_BIDIB_UP:
      case CalnevanMessages.MSG_LOCAL_BIDIB_DOWN:
        builder.append(" + ").append(messageType(CalnevanMessageUtils.subtype(payload)));
        break;
      case (byte) CalnevanMessages.MSG_LOCAL_LINK:
        builder.append(" + ").append(linkType(CalnevanMessageUtils.subtype(payload)));
        break;
      case CalnevanMessages.MSG_GUEST_RESP_NOTIFY:
        builder.append(" + ").append(messageType(CalnevanMessageUtils.subtypeGuestNotify(payload)));
        break;
      default:
      }
    } catch( Exception e ) {
      builder.append(" >>> ").append(e.getLocalizedMessage());
    }

    return builder.toString();
  } // messageType

  public static Optional<Integer> calnevanFeatureNumber(final String calnevanFeatureName) {

    // Scans every entry for the name; names are field names and so unique, giving at most one
    // match, and excluded or unknown names give an empty Optional.
    return calnevanFeatures.entrySet()
                                            .stream()
                                            .filter(entry -> entry.getValue().equals(calnevanFeatureName))
                                            .map(entry -> entry.getKey())
                                            .findFirst();
  } // calnevanFeatureNumber

  public static String calnevanFeatureName(final int token) {

    // The key is unboxed and compared without masking, so only tokens 0 to 255 can match; 256
    // gives UNKNOWN_FEATURE, whereas messageType would mask it to 0.
    Optional<String> nameOpt = calnevanFeatures.entrySet()
                                            .stream()
                                            .filter(entry -> entry.getKey() == token)
                                            .map(entry -> String.valueOf(entry.getValue()))
                                            .findFirst();

    if( nameOpt.isPresent() ) {
      return nameOpt.get();
    } else {
      return "UNKNOWN_FEATURE";
    }
  } // calnevanFeatureName

  public static CalnevanMessageOut createGenericMessage(final byte[] payload) {
    // Parses the payload first, then names the message from its own type byte.
    CalnevanMessage calnevanMessage = CalnevanMessageUtils.createCalnevanMessage(payload);
    String msgToken = messageType(calnevanMessage.msgType());
    return new CalnevanGenericMessage(Optional.of(calnevanMessage), msgToken);
  } // createGenericMessage

  public static CalnevanMessageOut createGenericMessage(final CalnevanMessage message, final byte[] msgAddr) {
    // The name is taken from the message returned by withMsgAddr, not from the argument.
    CalnevanMessage calnevanMessage = message.withMsgAddr(msgAddr);
    String msgToken = messageType(calnevanMessage.msgType());
    return new CalnevanGenericMessage(Optional.of(calnevanMessage), msgToken);
  } // createGenericMessage

  public static CalnevanMessageOut createGenericNumerableMessage(final CalnevanMessage message, final byte[] msgAddr) {
    // Same steps as the two-argument createGenericMessage, but wrapped as a
    // CalnevanGenericNumerableMessage.
    CalnevanMessage calnevanMessage = message.withMsgAddr(msgAddr);
    String msgToken = messageType(calnevanMessage.msgType());
    return new CalnevanGenericNumerableMessage(Optional.of(calnevanMessage), msgToken);
  } // createGenericNumerableMessage

} // CalnevanRemoteContentUtils
