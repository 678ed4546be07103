/*
 * Advances clock-driven playback of a source session to one fixed tick in microseconds. While the
 * controller is PLAYING it first requests buffering ahead, then either completes or stalls
 * playback according to the controller's checks. Otherwise it trims the audio queue around the
 * tick and writes decoded audio up to one second ahead. It then moves video frames to the tick,
 * applies a pending sync target and releases the video decoder once its stream has ended.
 */
package media.player;

import app.media.MediaSample;
import app.media.SourceSession;
import app.ui2.CompleteNotifier;
import app.ui2.PlaybackEvents;
import app.ui2.StallNotifier;
import media.codec.FrameBuffer;
import media.playback.AudioSink;
import media.playback.AudioWriteTask;
import media.playback.DecoderSession;
import media.playback.SampleQueue;
import media.playback.TrackRenderer;
import callback.ClockListener;
import media.decoder.DecoderTrack;
import media.decoder.SyncState;

public class ClockTickHandler implements ClockListener {
    public final PlayerCore controller;
    public final long tickTimeUs;

    public ClockTickHandler(PlayerCore controller, long tickTimeUs) {
        this.controller = controller;
        this.tickTimeUs = tickTimeUs;
    }

    @Override
    public void accept(Object object) {
        // The cast runs before the state check, so an argument that is not a SourceSession throws
        // even when the player is not PLAYING.
        SourceSession session = (SourceSession) object;

        if (controller.state != PlayerCore.PlayerState.PLAYING) {
            return;
        }

        // Buffering is requested up to bufferDurationUs past this tick before either readiness
        // check runs.
        controller.fillBuffers(tickTimeUs + controller.bufferDurationUs);

        // The completion check comes before the stall check. Both paths stop the animator and
        // audio, refresh the video renderer, post a notifier on the events handler and a task on
        // the controller handler, then return without touching the queues.
        if (PlayerCore.isReadyAt(controller, tickTimeUs)) {
            controller.state = PlayerCore.PlayerState.COMPLETE;
            controller.stopAnimator();

            controller.audioController.stop(session);
            controller.videoRenderer.update(session);

            PlaybackEvents events = controller.events;
            events.mainHandler.post(new CompleteNotifier(events));

            controller.mainHandler.post(new PlayerCallbackTask(controller));
            return;
        }

        if (!PlayerCore.isFrameReady(controller, tickTimeUs)) {
            controller.state = PlayerCore.PlayerState.STALL;
            controller.stopAnimator();

            controller.audioController.stop(session);
            controller.videoRenderer.update(session);

            PlaybackEvents events = controller.events;
            events.mainHandler.post(new StallNotifier(events));

            controller.mainHandler.post(new StalledStateTask(controller));
            return;
        }

        // The session position moves to the tick only after both checks pass, so a tick that
        // completes or stalls leaves it unchanged.
        session.position = tickTimeUs;

        // Keeps the last audio sample earlier than the tick and everything after it, searching
        // readySamples first and pendingSamples second. Example: ready times 0,10,20,30 with tick
        // 25 give index 3, and the loop below polls two samples, leaving 20,30.
        if (controller.audioController.state != TrackRenderer.RenderState.INIT_SOUND_TRACK_LESS) {
            SampleQueue queue = session.audioQueue;
            int size;
            int index = 0;

            for (MediaSample it : queue.readySamples) {
                if (it.timeUs >= tickTimeUs) {
                    break;
                }

                index++;
            }

            size = queue.readySamples.size();

            // Every ready sample is older than the tick, so the search continues in
            // pendingSamples; an empty readySamples also lands here.
            if (index == size) {
                index = 0;

                for (MediaSample it : queue.pendingSamples) {
                    if (it.timeUs >= tickTimeUs) {
                        break;
                    }

                    index++;
                }

                size = queue.pendingSamples.size();

                if (index == size) {
                    queue.readySamples.clear();
                    queue.pendingSamples.clear();
                } else if (index == 0) {
                    while (queue.readySamples.size() > 1) {
                        queue.readySamples.pollFirst();
                    }
                } else {
                    // Example: ready 0,10, pending 20,30,40 and tick 35 give index 2; readySamples
                    // is cleared and one pending sample is polled, leaving 30,40.
                    queue.readySamples.clear();

                    while (--index > 0) {
                        queue.pendingSamples.pollFirst();
                    }
                }
            } else {
                // Polls index minus one samples; with index 0 the pre-decrement makes the loop a
                // no-op.
                while (--index > 0) {
                    queue.readySamples.pollFirst();
                }
            }
        }

        if (controller.audioController.state == TrackRenderer.RenderState.PLAYING_ENABLED) {
            DecoderSession audioDecoder = session.audioDecoder;

            // Decoded audio is drained in order until the first output timed at or beyond one
            // second past the tick.
            if (audioDecoder.state == DecoderSession.DecoderState.READY || audioDecoder.state == DecoderSession.DecoderState.PLAYING) {
                audioDecoder.state = DecoderSession.DecoderState.PLAYING;
                audioDecoder.startTimeUs = tickTimeUs + 1000000L;

                while (!audioDecoder.pendingOutputs.isEmpty()) {
                    DecoderSession.OutputItem item = audioDecoder.pendingOutputs.peekFirst();
                    // Format changes count as time -1, so a format change at the head is always
                    // consumed and applied before the buffers that follow it.
                    long timeUs = item.type == DecoderSession.OutputType.OUTPUT_FORMAT_CHANGE ?
                            -1L :
                            item.buffer.info.presentationTimeUs;

                    if (timeUs < audioDecoder.startTimeUs) {
                        item = audioDecoder.pendingOutputs.pollFirst();

                        if (item.type == DecoderSession.OutputType.OUTPUT_FORMAT_CHANGE) {
                            ((AudioSink) audioDecoder.sink).startTrack(item.format);
                        } else {
                            byte[] bytes = audioDecoder.readOutputBytes(item.buffer);
                            AudioSink sink = (AudioSink) audioDecoder.sink;
                            sink.handler.post(new AudioWriteTask(sink, bytes));
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        // Advance the decoder track to the clock and drop sync entries that are already behind it.
        DecoderTrack track = session.decoder;

        if (track != null) {
            SyncState sync = session.videoQueue;
            // Computed before the frame loop and sync handling from the video queue's
            // end-of-stream flag and last time, and acted on at the end.
            boolean ended = sync.endOfStream && tickTimeUs > sync.lastTimeUs;

            if (track.state == DecoderTrack.State.READY || track.state == DecoderTrack.State.PLAYING) {
                track.state = DecoderTrack.State.PLAYING;
                track.positionUs = tickTimeUs;

                // Frames due at the tick are polled one by one; every one but the last is released
                // with false and the last polled frame with true.
                if (track.hasFrameDue(tickTimeUs)) {
                    FrameBuffer frame;

                    while (true) {
                        frame = track.frames.pollFirst();

                        if (!track.hasFrameDue(tickTimeUs)) {
                            break;
                        }

                        track.codec.releaseOutput(frame, false);
                    }

                    track.codec.releaseOutput(frame, true);
                }
            }

            sync = session.videoQueue;
            long targetTimeUs = sync.targetTimeUs;

            // A new target is applied only once the clock reaches it: entries older than the
            // target are dropped and appliedTimeUs records it, so later ticks skip this step.
            if (targetTimeUs != sync.appliedTimeUs && targetTimeUs <= tickTimeUs) {
                while (!sync.entries.isEmpty() && sync.entries.peekFirst().timeUs < sync.targetTimeUs) {
                    sync.entries.pollFirst();
                }

                sync.appliedTimeUs = sync.targetTimeUs;
            }

            if (ended) {
                DecoderTrack current = session.decoder;

                if (current != null) {
                    current.release();
                    session.decoder = null;
                }
            }
        }
    }
}
