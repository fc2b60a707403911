/*
 * Imitates a MIDI provider with one device whose receiver keeps each message as upper-case hex.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Stand-in for the MIDI device "Network - Session 1", which these machines do not have.
 * Registered through META-INF/services so that MidiSystem lists it; on the test and run
 * classpath only. Its receiver prints each message and keeps it, as hex bytes, in order.
 */
public class NetworkSessionProvider extends MidiDeviceProvider {

    public static final Device DEVICE = new Device();

    @Override
    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] {DEVICE.getDeviceInfo()};
    }

    @Override
    public MidiDevice getDevice(MidiDevice.Info info) {
        // Ignores info; the real class throws IllegalArgumentException for an unsupported info.
        return DEVICE;
    }

    public static class Device implements MidiDevice {

        private final Info info = new Info("Network - Session 1", "stand-in", "network MIDI session", "1.0") {
        };
        /** Each message received, as hex bytes with spaces, in the order received. */
        public final List<String> received = Collections.synchronizedList(new ArrayList<>());
        private boolean open;
        private long openedAt;

        @Override
        public Info getDeviceInfo() {
            return info;
        }

        @Override
        public synchronized void open() {
            if (!open) {
                open = true;
                openedAt = System.nanoTime();
            }
        }

        @Override
        public synchronized void close() {
            open = false;
        }

        @Override
        public synchronized boolean isOpen() {
            return open;
        }

        @Override
        public long getMicrosecondPosition() {
            return -1;
        }

        @Override
        public int getMaxReceivers() {
            return -1;
        }

        @Override
        public int getMaxTransmitters() {
            return -1;
        }

        @Override
        public Receiver getReceiver() {
            return new Receiver() {
                @Override
                public void send(MidiMessage message, long timeStamp) {
                    String hex = HexFormat.ofDelimiter(" ").withUpperCase().formatHex(message.getMessage());
                    System.out.printf("%s received at %d ms: %s\n", info, (System.nanoTime() - openedAt) / 1000000, hex);
                    received.add(hex);
                }

                @Override
                public void close() {
                }
            };
        }

        @Override
        public List<Receiver> getReceivers() {
            // Always empty, while the real method lists open receivers.
            return List.of();
        }

        @Override
        public Transmitter getTransmitter() {
            return new Transmitter() {
                private Receiver receiver;

                @Override
                public void setReceiver(Receiver receiver) {
                    this.receiver = receiver;
                }

                @Override
                public Receiver getReceiver() {
                    return receiver;
                }

                @Override
                public void close() {
                }
            };
        }

        @Override
        public List<Transmitter> getTransmitters() {
            return List.of();
        }
    }
}
