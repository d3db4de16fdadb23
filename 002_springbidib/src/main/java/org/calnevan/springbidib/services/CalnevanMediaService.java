/*
 * Plays or stops a looping audio signal read from a Spring Resource when a local signaller message
 * arrives. Each request first stops any sound started earlier, by waiting for the start task's
 * Clip and closing it. A Loop request then loads and starts the clip asynchronously and keeps its
 * future, so the next request can stop it.
 */
package org.calnevan.springbidib.services;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.calnevan.springbidib.local.CalnevanLocalHandleSignallerMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

public class CalnevanMediaService implements CalnevanLocalSimpleMessageHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanMediaService.class);

    private final Resource resource;

    // Stop - stop sound, Start - not handled yet, Loop - start and loop till
    // next message
    public enum Sequence {
        /**
         * Only Stop and Loop are acted on; Start falls to the warning branch in manageSound.
         */
        Stop, Start, Loop
    };

    /**
     * Future of the last started clip; it yields an empty Optional when loading or opening failed.
     */
    private Optional<CompletableFuture<Optional<Clip>>> audioFutureOpt = Optional.empty();

    public CalnevanMediaService(Resource resource) {
        this.resource = resource;
    }

    // -----------------------------------------
    // handle local simple messages:
    // -----------------------------------------

    @Override
    public void handleLocalSimpleMessage(CalnevanLocalSimpleMessage localMessage) {
        if (localMessage instanceof CalnevanLocalHandleSignallerMessage message) {
            manageSound(message.state());
        }
    }

    // -----------------------------------------
    // private methods:
    // -----------------------------------------

    private void manageSound(Sequence state) {
        // first we stop old audio signal
        audioFutureOpt.ifPresent(futureOpt -> stopSound(futureOpt));

        switch (state) {
            // Loading runs on the common pool, so the message handler does not block while the
            // audio file is read.
            case Loop -> audioFutureOpt = Optional.of(CompletableFuture.supplyAsync(() -> startSoundLoop()));
            // After stopping, nothing is kept, so a later Stop has no clip to close.
            case Stop -> audioFutureOpt = Optional.empty();
            default -> LOGGER.warn("sequence not yet implemented: {} - we ignore it!", state);
        }
    }

    private Optional<Clip> startSoundLoop() {
        try {
            // Buffering the stream supports the mark/reset that AudioSystem.getAudioInputStream
            // needs to detect the format.
            try (InputStream soundStream = new BufferedInputStream(resource.getInputStream())) {
                try (AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(soundStream)) {
                    Clip audioClip = AudioSystem.getClip();

                    // Clip.open reads the audio data into memory, so closing the streams
                    // afterwards leaves the loop playing.
                    audioClip.open(audioInputStream);
                    audioClip.loop(Clip.LOOP_CONTINUOUSLY);

                    // in case of success return the audio clip
                    return Optional.of(audioClip);
                } catch (Exception e) {
                    // Format, line or clip errors end up here and lead to an empty result instead
                    // of an exception in the future.
                    LOGGER.error("got exception - can not start audio signal!", e);
                }
            }
        } catch (IOException ioException) {
            // Reached when the resource cannot be opened or a stream fails to close.
            LOGGER.error("could not read sound file - can not start audio signal!", ioException);
        }

        // Any failure yields an empty Optional, which stopSound later reports as stopping without
        // a started sound.
        return Optional.empty();
    }

    private void stopSound(CompletableFuture<Optional<Clip>> futureOpt) {
        try {
            // Blocks until the start task has finished, so a stop never races an unfinished clip
            // setup.
            var audioClipOpt = futureOpt.get();

            audioClipOpt.ifPresentOrElse(audioClip -> {
                audioClip.stop();
                audioClip.close();
            }, () -> {
                // The start task produced no clip, so there is nothing to stop.
                LOGGER.warn("we should stop audio signal without starting - we ignore it!");
            });
        } catch (InterruptedException | ExecutionException e) {
            LOGGER.error("got exception - can not close audio signal!", e);
        }
    }
}
