/*
 * Checks that a participant whose UID is known for its connection can be made trusted before the
 * trusted list was read from the data folder.
 */
package org.calnevan.springbidib.services;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;

import org.calnevan.springbidib.entities.DefaultObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

class CalnevanParticipantServiceTest {

    @TempDir
    Path dataBase;

    @Test
    void aConnectedParticipantIsTrustedBeforeTheTrustedOnesWereRead() {
        CalnevanParticipantService participantService =
            new CalnevanParticipantService(dataBase.toString(), "Test", new DefaultObjectMapper(new YAMLFactory()));
        participantService.updateConnectedParticipantUid("connection", "0000AB01020361");

        // The connection name leads to the UID recorded for it just before, and that UID then
        // counts as trusted.
        participantService.addConnectedToTrustedParticipant("connection");

        assertThat(participantService.isTrustedParticipant("0000AB01020361")).isTrue();
    }
}
