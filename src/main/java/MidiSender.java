/*
 * Connects to one MIDI device, chosen by matching its MidiSystem description string, opening its
 * input side, its output side, or both, and then sends single messages or timed sequences through
 * the output receiver. Each timed sequence runs on its own thread through MidiSequenceThread,
 * which calls back into sendJavaMidiSequenceLoop. Sequences are controlled through shared fields:
 * a list of named stop requests, a counter that stops all sequences, and a counter that asks
 * running sequences for a progress report. The send methods do nothing until a successful
 * connectMidi has set outputEnabled.
 */
import java.util.ArrayList;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Transmitter;

public class MidiSender {

    /**
     * Set only by connectMidi when the matched device offers transmitters; close() closes it.
     */
    private Transmitter transmitter;
    /**
     * Output receiver of the connected device; both send methods write to it.
     */
    private Receiver receiver;
    private boolean inputEnabled;
    private boolean outputEnabled;
    private boolean verbosity = false;
    /**
     * Bumped by a stop of "all"; each sequence loop compares it with the snapshot taken at its
     * start, so it affects only sequences already running.
     */
    private volatile int stopAllJavaMidiSequenceThreads = 0;
    /**
     * Names waiting to be stopped; each sequence loop removes the entries matching its own name,
     * and both methods touching the list are synchronized.
     */
    private ArrayList<String> stopRequests = new ArrayList<>();
    /**
     * Threads started by sendJavaMidiSequence, named after their sequences; dead threads are
     * pruned only when a new sequence starts.
     */
    private ArrayList<Thread> midiSequences = new ArrayList<>();
    /**
     * Incremented by getJavaMidiStatus; each loop compares it with its own snapshot, prints
     * progress once, then takes a new snapshot.
     */
    private volatile int reportStatus = 0;

    MidiDevice.Info midiIn; // MIDI input port
    MidiDevice.Info midiOut; // MIDI output port

    /**
     * A failed connection is only printed, so the enabled flags stay false and later sends do
     * nothing.
     */
    public MidiSender(String deviceName) {
        showDevices();
        connectMidi(deviceName);
    }

    public MidiSender() {
        showDevices();
    }

    // Set verbosity flag for prints
    public boolean setVerbosityLevel(boolean level) {
        verbosity = level;
        return verbosity;
    }

    /**
     * Indices follow the MidiSystem.getMidiDeviceInfo order, and the printed strings are the ones
     * connectMidi compares against.
     */
    public static void showDevices() {
        MidiDevice.Info[] dev = MidiSystem.getMidiDeviceInfo();
        System.out.println("*****Device info******");
        System.out.println(dev.length + " MIDI devices were found on this machine.");
        for (int i = 0; i < dev.length; i++) {
            System.out.print("Device " + i + ": ");
            System.out.println(dev[i].toString());
        }
        System.out.println("**********************");
    }

    public static String[] getDevices() {
        MidiDevice.Info[] dev = MidiSystem.getMidiDeviceInfo();
        String[] devices = new String[dev.length];
        for (int i = 0; i < dev.length; i++) {
            devices[i] = dev[i].toString();
        }
        return devices;
    }

    /**
     * Each side closes its transmitter or receiver first and then the device looked up again from
     * the stored Info; an exception is printed and the flag is cleared either way.
     */
    public void close() {
        if (inputEnabled) {
            try {
                transmitter.close();
                MidiDevice myInPort = MidiSystem.getMidiDevice(midiIn);
                myInPort.close();

                System.out.printf("MIDI input device %s (transmitter) closed.\n", midiIn.toString());
            } catch (Exception e) {
                System.out.printf("An exception occurred while closing transmitter MIDI input device %s: (%s)\n", midiIn.toString(), e.getMessage().toString());
            }
            inputEnabled = false;
        } else {
            System.out.printf("MIDI input device transmitter was not enabled.\n");
        }

        if (outputEnabled) {
            try {
                receiver.close();
                MidiDevice myOutPort = MidiSystem.getMidiDevice(midiOut);
                myOutPort.close();

                System.out.printf("MIDI output device %s (receiver) closed.\n", midiOut.toString());
            } catch (Exception e) {
                System.out.printf("An exception occurred while closing receiver MIDI output device %s: (%s)\n", midiOut.toString(), e.getMessage().toString());
            }
            outputEnabled = false;
        } else {
            System.out.printf("MIDI output device receiver was not enabled.\n");
        }
    }

    /**
     * private void connectMidi(String requestedName)
     * Try to connect to the MIDI interface with the given name
     */
    private void connectMidi(String requestedName) {
        MidiDevice.Info[] dev = MidiSystem.getMidiDeviceInfo();
        for (int i = 0; i < dev.length; i++) {
            if (dev[i].toString().equalsIgnoreCase(requestedName)) {
                try {
                    if (MidiSystem.getMidiDevice(dev[i]).getMaxTransmitters() != 0) {
                        midiIn = dev[i];
                        System.out.println("Opening MIDI input: " + midiIn);
                        MidiDevice myInPort = MidiSystem.getMidiDevice(midiIn);
                        myInPort.open();
                        transmitter = myInPort.getTransmitter();
                        // Incoming messages from the input port go to a MidiIn that holds the port
                        // name.
                        transmitter.setReceiver(new MidiIn(midiIn.toString()));
                        inputEnabled = true;
                    }
                } catch (MidiUnavailableException me) {
                    System.out.println("Can't connect to MIDI input: " + me.toString());
                }
                try {
                    if (MidiSystem.getMidiDevice(dev[i]).getMaxReceivers() != 0) {
                        midiOut = dev[i];
                        System.out.println("Opening MIDI output:  " + midiOut);
                        MidiDevice myOutPort = MidiSystem.getMidiDevice(midiOut);
                        myOutPort.open();
                        receiver = myOutPort.getReceiver();
                        outputEnabled = true;
                    }
                } catch (MidiUnavailableException me) {
                    System.out.println("Can't connect to MIDI output: " + me.toString());
                }
            }
        }
    }

    /**
     * public static void main(String[] args)
     * Application entry point. Lists the MIDI devices and connects to the default one.
     *
     * @param args command line arguments of the application
     */
    public static void main(String[] args) {
        new MidiSender("Network - Session 1");
    }

    public boolean isOutputEnabled() {
        return outputEnabled;
    }

    public boolean isInputEnabled() {
        return inputEnabled;
    }


    /**
     * public void sendJavaMidiSequenceLoop(String threadName, byte[][] data, long[] timing)
     * Send MIDI messages with timing
     *
     * @param threadName name of the sequence, used for stop requests
     * @param data MIDI messages, three bytes each
     * @param timing send time of each message in ms, relative to the start
     */
    public void sendJavaMidiSequenceLoop(String threadName, byte[][] data, long[] timing) throws Exception {
        // Snapshot taken at the start, so only a status request made after the sequence starts
        // triggers a report.
        int report = reportStatus;


        // Clears any stop request left over for this name, so an earlier request cannot cancel the
        // new run. The all-stop snapshot is taken afterwards, so only stops of "all" made from now
        // on apply.
        checkStopRequest(threadName);
        int stopAll = stopAllJavaMidiSequenceThreads;

        if (outputEnabled) {
            if (receiver == null) {
                System.out.printf("Not connected to MIDI device");
                return;
            }

            int rowCount = data.length;
            // Only the first row's length is checked; an empty data array makes this index throw
            // before any of the checks.
            int colCount = data[0].length;

            if (verbosity) {
                System.out.printf("Number of received MIDI messages: %d\n", rowCount);
                System.out.printf("Number of bytes per message: %d\n", colCount);
            }

            if (colCount != 3) {
                System.out.println("Wrong number of MIDI bytes per message (should be 3)");
                return;
            }

            if (rowCount != timing.length) {
                System.out.println("Mismatch in number of MIDI messages and corresponding sequence timing values");
                return;
            }

            try {
                ShortMessage msg = new ShortMessage();

                float t;

                // Timing values are millisecond offsets from this start, not gaps between
                // messages: {0, 500, 1000} sends at 0 s, 0.5 s and 1 s.
                long timeStart = System.nanoTime();
                int i;
                for (i = 0; i < rowCount; i++) {
                    // wait
                    long sleep = diffTargetTime(timeStart + 1000000L * timing[i]);
                    // Integer division truncates toward zero, so lateness under 1 ms gives 0 and
                    // takes the waiting branch, where the loop exits at once because sleep is not
                    // positive.
                    long millis = sleep / 1000000;
                    if (millis < 0) {
                        if (verbosity) System.out.printf("Delayed: %d [ms]\t\t(index: %d)\n", millis, i);
                    } else {
                        while (sleep > 0) {
                            // Sleeps half the remaining whole milliseconds, then measures again.
                            // For 10 ms left it sleeps 5, then 2, then 1; below 2 ms the sleep is
                            // 0, and below 0.5 ms it only spins, which keeps the send close to the
                            // target time.
                            if (sleep > 500000) Thread.sleep((sleep / 1000000) / 2); // sleep half the remaining time
                            sleep = diffTargetTime(timeStart + 1000000L * timing[i]);
                        }
                    }

                    try {
                        // One ShortMessage is reused for every row.
                        msg.setMessage(data[i][0], data[i][1], data[i][2]);
                    } catch (InvalidMidiDataException imde) {
                        System.out.println("Failed setting message");
                        // Rethrown so the calling thread logs it.
                        throw imde;
                    }

                    if (msg == null) {
                        System.out.println("Failed setting message (empty)");
                        return;
                    }

                    if (verbosity) {
                        t = (float) (System.nanoTime() - timeStart) / 1000000;
                        int status = (0xFF & data[i][0]);
                        System.out.printf("t=%f\t%d\t%d\t%d\n", t, status, data[i][1], data[i][2]);
                    }


                    receiver.send(msg, 0L);
                    // Stop checks run only after a message is sent, so a sequence waiting for a
                    // distant timing value stops only once that message has gone out.
                    if ((stopAll != stopAllJavaMidiSequenceThreads) || (checkStopRequest(threadName) >= 0)) {
                        System.out.println("MIDI sequence '" + threadName + "' interrupted");
                        break;
                    }

                    if (report < reportStatus) {
                        // i + 1 counts the messages sent so far, including this one.
                        System.out.printf("MIDI sequence '%s' sent %d messages from %d in total\n", threadName, Math.min(i + 1, rowCount), rowCount);
                        report = reportStatus;
                    }

                }
                // After a break, i is the index of the last message sent; after a full run, i
                // equals rowCount, and Math.min caps the count.
                if (verbosity) System.out.printf("%s: %d message(s) sent\n",threadName, Math.min(i + 1, rowCount));
            } catch (Exception e) {
                System.out.println("An exception occurred while sending MIDI data!");
                throw e;
            }
        }
    }

    private long diffTargetTime(long targetTime) {
        return targetTime - System.nanoTime();
    }

    /**
     * Removes every entry equal to the name and returns the index of the last one removed, or -1
     * when there was none. A duplicate request is therefore consumed by the first loop that checks
     * it.
     */
    private synchronized int checkStopRequest(String threadName) {
        int n = 0;
        int idx = -1;

        while (n < stopRequests.size()) {
            if (stopRequests.get(n).compareTo(threadName) == 0) {
                stopRequests.remove(n);
                idx = n;
            } else {
                n++;
            }
        }

        return idx;
    }

    /**
     * The first int is the status byte and the rest are data bytes cut to their low 8 bits; {0x90,
     * 60, 100} sends a short message with data 60 and 100.
     */
    public void sendJavaMidi(int[] dataInt) {
        if (outputEnabled) {
            int status = dataInt[0];
            byte[] data = new byte[dataInt.length - 1];

            for (int i = 1; i < dataInt.length; i++) {
                data[i - 1] = (byte) (dataInt[i] & 0xFF);
            }

            if (receiver == null) {
                return;
            }
            try {

                MidiMessage msg = null;
                // For 0xF0, all of the remaining bytes become the system-exclusive data.
                if (status == SysexMessage.SYSTEM_EXCLUSIVE) {
                    msg = new SysexMessage();
                    try {
                        ((SysexMessage) msg).setMessage(SysexMessage.SYSTEM_EXCLUSIVE, data, data.length);
                    } catch (InvalidMidiDataException imde) {
                        System.out.printf("Failed sending MIDI: %s\n", imde.getMessage().toString());
                        return;
                    }
                } else if (status >= 0xf8) { // System RealTime
                    msg = new ShortMessage();
                    try {
                        ((ShortMessage) msg).setMessage(status);
                    } catch (InvalidMidiDataException imde) {
                        System.out.printf("Failed sending MIDI: %s\n", imde.getMessage().toString());
                        return;
                    }
                } else { // 0x80-0xef or 0xf1-0xf7
                    msg = new ShortMessage();
                    try {
                        ((ShortMessage) msg).setMessage(status, data[0], data[1]);
                    } catch (InvalidMidiDataException imde) {
                        System.out.printf("Failed sending MIDI: %s\n", imde.getMessage().toString());
                        return;
                    }
                }
                if (msg == null) {
                    return;
                }
                receiver.send(msg, 0L);

            } catch (Exception e) {
                System.out.printf("An exception occurred while sending MIDI data: %s\n", e.getMessage().toString());
                return;
            }

        }
    }


    /**
     * Represents input MIDI port.
     */
    private class MidiIn implements Receiver {

        private String name;

        private MidiIn(String portName) {
            name = portName;
        }

        @Override
        public void close() {
        }

        @Override
        public void send(MidiMessage msg, long timeStamp) {
        }
    }


    /**
     * Returns 1 if the thread is in any state other than TERMINATED (including NEW), 0 if it has
     * terminated, and -1 if no thread has the name. Only the first thread with the name, in list
     * order, decides the result.
     */
    public int isJavaMidiRunning(String name) {
        for (int i = 0; i < midiSequences.size(); i++) {
            if (name.compareTo(midiSequences.get(i).getName()) == 0) {
                if (midiSequences.get(i).getState() != Thread.State.TERMINATED) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
        return -1;
    }


    /**
     * getJavaMidiStatus
     * Prints the state of each sequence thread and asks running sequences for a progress report.
     */
    public void getJavaMidiStatus() {
        for (int i = 0; i < midiSequences.size(); i++) {
            System.out.printf("%s: %s\n", midiSequences.get(i).getName(), midiSequences.get(i).getState().toString());
        }
        // Running loops print their progress after their next sent message.
        reportStatus++;
    }


    /**
     * "all" is rejected because stopJavaMidiSequence gives that name the meaning of stopping every
     * sequence.
     */
    public void sendJavaMidiSequence(String name, byte[][] data, long[] timing) {

        if (name.compareToIgnoreCase("all") == 0) {
            System.out.printf("The name 'all' is reserved, please use another name\n");
            return;
        }

        if (isJavaMidiRunning(name) == 1) {
            System.out.printf("A midi sequence with this name is already running, please use another name or stop the other sequence (via stopJavaMidiSequence)\n");
            return;
        }


        // check running threads
        for (int i = 0; i < midiSequences.size(); i++) {
            if (!midiSequences.get(i).isAlive()) {
                // The post-decrement keeps i on the element that moved into the removed slot.
                midiSequences.remove(i--);
            } else {
                if (midiSequences.get(i).getName().compareTo(name) == 0) {
                    // checkStopRequest removes every matching request, so only one of the
                    // same-named sequences would see a named stop.
                    System.out.printf("Warning: another sequence with the same name ('%s') is still running, an individual stop is then not possible\n", name);
                }
            }
        }

        MidiSequenceThread midiSequenceThread = new MidiSequenceThread(name, this, data, timing);
        // The thread takes the sequence name, which isJavaMidiRunning and getJavaMidiStatus later
        // read.
        Thread runner = new Thread(midiSequenceThread, name);
        if (verbosity) System.out.println("Start MIDI sequence thread: " + runner.getName());
        runner.start();
        midiSequences.add(runner);
    }

    /**
     * "all", in any letter case, bumps the counter, so every loop running now breaks after its
     * next message. Other names are queued once; a name with no running sequence stays queued
     * until a sequence with that name starts and its first check clears it.
     */
    public synchronized void stopJavaMidiSequence(String name) {
        if (name.compareToIgnoreCase("all") == 0) {
            stopAllJavaMidiSequenceThreads++;
            return;
        }

        if (!stopRequests.contains(name)) {
            stopRequests.add(name);
        } else {
            if (verbosity) System.out.println("A stop request for this MIDI sequencer thread name was already received");
        }

    }
}
