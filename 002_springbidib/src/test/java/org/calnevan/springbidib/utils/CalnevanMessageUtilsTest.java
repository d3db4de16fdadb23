/*
 * Tests how messages are parsed from bytes, built from parts, moved to another address and wrapped
 * as local or link messages, and how version strings convert to little-endian bytes and back. Each
 * test works on the input bytes through the message accessors and the static helpers. The helpers
 * read static settings, so these are loaded once before any test runs.
 */
package org.calnevan.springbidib.utils;

import static org.assertj.core.api.Assertions.assertThat;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CalnevanMessageUtilsTest {

    @BeforeAll
    static void initialise() {
        CalnevanTestProperties.initialise();
    }

    @Test
    void parsesAMessageToASubNode() {
        // SYS_PING 0x2A to node 3, message number 5
        CalnevanMessage message = CalnevanMessageUtils.createCalnevanMessage(new byte[] { 5, 3, 0, 5, 7, 42 });

        // In [5, 3, 0, 5, 7, 42] the length 5 counts the bytes after itself, the address runs up
        // to and including its 0 terminator, and then come number 5, type 7 and data 42.
        assertThat(message.msgLen()).isEqualTo(5);
        assertThat(message.msgAddr()).containsExactly(3, 0);
        assertThat(message.msgNum()).isEqualTo(5);
        assertThat(message.msgType()).isEqualTo((byte) 7);
        assertThat(message.data()).containsExactly(42);
        assertThat(CalnevanMessageUtils.isInterfaceAddress(message.input())).isFalse();
        assertThat(CalnevanMessageUtils.isLocalMessage(message.input())).isFalse();
        // Reducing [3, 0] removes the first address level and leaves only the terminator [0].
        assertThat(CalnevanMessageUtils.reduceMsgAddr(message.msgAddr())).containsExactly(0);
    }

    @Test
    void buildsAMessageAndMovesItToAnotherAddress() {
        CalnevanMessage message = CalnevanMessageUtils.createCalnevanMessage(new byte[] { 0 }, (byte) 0x82, new byte[] { 42 });
        // With address [0], type 0x82 and data 42, four bytes follow the length: address 0, number
        // 0, type and data.
        assertThat(message.input()).containsExactly(4, 0, 0, 0x82, 42);

        // The two-byte address [2, 0] adds one byte, so the length grows to 5 and the type moves
        // to index 4, behind the length, two address bytes and the number.
        CalnevanMessage expanded = message.withMsgAddr(new byte[] { 2, 0 });
        assertThat(expanded.input()).containsExactly(5, 2, 0, 0, 0x82, 42);
        assertThat(CalnevanMessageUtils.typeIdx(expanded.input())).isEqualTo(4);
    }

    @Test
    void buildsLocalAndLinkMessages() {
        // The three given bytes get root address 0 and number 0 in front of them, which makes the
        // length 5.
        assertThat(CalnevanMessageUtils.createCalnevanLocalMessage(new byte[] { (byte) 0xF0, 1, 2 }).input())
            .containsExactly(5, 0, 0, 0xF0, 1, 2);
        CalnevanMessage link = CalnevanMessageUtils.createCalnevanLocalLinkMessage(new byte[] { (byte) 0xFC, 9 });
        // A link message puts 0xFF ahead of the given bytes, so its subtype is the first given
        // byte, 0xFC, and it still counts as local.
        assertThat(link.input()).containsExactly(5, 0, 0, 0xFF, 0xFC, 9);
        assertThat(link.subtype()).isEqualTo(0xFC);
        assertThat(CalnevanMessageUtils.isLocalMessage(link.input())).isTrue();
    }

    @Test
    void convertsVersions() {
        // "0.8" gives minor then major, [8, 0]. "1.2.3-SNAPSHOT" gives [3, 2, 1], with no byte for
        // the suffix.
        assertThat(CalnevanMessageUtils.pVersionAsLittleEndian("0.8")).containsExactly(8, 0);
        assertThat(CalnevanMessageUtils.pVersionFromLittleEndian(new byte[] { 8, 0 })).isEqualTo("0.8");
        assertThat(CalnevanMessageUtils.appVersionAsLittleEndian("1.2.3-SNAPSHOT")).containsExactly(3, 2, 1);
    }
}
