/*
 * Exercises MidiSender against the device that NetworkSessionProvider registers, checking the hex
 * strings its receiver collects and the text printed to System.out. Each test gets a fresh sender
 * and an emptied received list from connect, and close restores the real System.out afterwards.
 * Sequences play on their own threads, so tests poll with waitUntil instead of asserting at once.
 * The notes and every helpers build the rows and timings.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of MidiSender against the stand-in device "Network - Session 1", reading what it
 * received and what the program printed.
 */
class MidiSenderTest {

    private static final String DEVICE = "Network - Session 1";
    /**
     * This list belongs to the static device, so it outlives each test instance and gathers
     * messages from every sender; connect empties it.
     */
    private final List<String> received = NetworkSessionProvider.DEVICE.received;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private MidiSender sender;

    @BeforeEach
    void connect() {
        // Autoflush is on so lines printed from sequence threads reach out without an explicit
        // flush.
        System.setOut(new PrintStream(out, true));
        sender = new MidiSender(DEVICE);
        received.clear();
    }

    @AfterEach
    void close() {
        sender.close();
        System.setOut(stdout);
    }

    // The jobs

    @Test
    void startOpensDefaultDeviceForInputAndOutput() {
        // main opens its own sender, so the one from connect is closed first; the second close in
        // AfterEach only prints the not-enabled messages, as closeClosesBothDirections shows.
        sender.close();
        out.reset();
        MidiSender.main(new String[0]);
        assertTrue(out.toString().contains("Opening MIDI input: " + DEVICE + "\n"));
        // The two spaces after the colon must match MidiSender's output exactly.
        assertTrue(out.toString().contains("Opening MIDI output:  " + DEVICE + "\n"));
        assertTrue(NetworkSessionProvider.DEVICE.isOpen());
    }

    @Test
    void listsDevices() {
        assertTrue(Arrays.asList(MidiSender.getDevices()).contains(DEVICE));
        out.reset();
        MidiSender.showDevices();
        assertTrue(out.toString().contains(": " + DEVICE + "\n"));
    }

    @Test
    void connectsToNamedDeviceCaseInsensitively() {
        // Upper-casing gives "NETWORK - SESSION 1", so a connection proves the name match ignores
        // case.
        MidiSender upper = new MidiSender(DEVICE.toUpperCase());
        assertTrue(upper.isInputEnabled() && upper.isOutputEnabled());
        assertTrue(NetworkSessionProvider.DEVICE.isOpen());
        upper.sendJavaMidi(new int[] {0xC0, 5, 0});
        // 0xC0 is program change, which has one data byte, so the third element is not sent and
        // the device sees two bytes.
        assertEquals(List.of("C0 05"), received);
    }

    @Test
    void sendsOneMessage() {
        sender.sendJavaMidi(new int[] {0x90, 60, 100});
        // 60 is 0x3C and 100 is 0x64.
        assertEquals(List.of("90 3C 64"), received);
    }

    @Test
    void playsSequenceInOrderAtItsTimesOnNamedThread() throws Exception {
        sender.setVerbosityLevel(true);
        long start = System.nanoTime();
        // every(40, 3) gives times 0, 40 and 80 ms.
        sender.sendJavaMidiSequence("seq", notes(3), every(40, 3));
        waitUntil(() -> sender.isJavaMidiRunning("seq") == 0);
        // Times count from the sequence's start, so the whole run takes at least the last time.
        assertTrue(System.nanoTime() - start >= 80_000_000L);
        assertEquals(List.of("90 00 64", "90 01 64", "90 02 64"), received);
        // Thread.toString starts with the thread name, so this shows the sequence ran on a thread
        // named "seq".
        assertTrue(out.toString().contains("Thread[seq,"));
        // The verbose line prints bytes in decimal: 0x90 is 144, and 2 is the third row's note.
        assertTrue(out.toString().contains("\t144\t2\t100\n"));
        assertTrue(out.toString().contains("seq: 3 message(s) sent"));
    }

    @Test
    void stopsByNameOnlyThatSequenceAndAllStopsEveryOne() throws Exception {
        for (String name : new String[] {"a", "b", "c"}) {
            // At 50 ms apart, each of the 100-note sequences would run about five seconds unless
            // stopped.
            sender.sendJavaMidiSequence(name, notes(100), every(50, 100));
        }
        // A stop sent before a sequence begins is dropped, so each must have sent its first message.
        waitUntil(() -> received.size() >= 3);
        sender.stopJavaMidiSequence("a");
        waitUntil(() -> sender.isJavaMidiRunning("a") == 0);
        assertEquals(1, sender.isJavaMidiRunning("b"));
        assertEquals(1, sender.isJavaMidiRunning("c"));
        sender.stopJavaMidiSequence("all");
        // A sequence started right after the stop does not cancel it for the running ones.
        sender.sendJavaMidiSequence("d", notes(1), every(0, 1));
        waitUntil(() -> sender.isJavaMidiRunning("b") != 1 && sender.isJavaMidiRunning("c") != 1);
        // Three full sequences would deliver 300 messages, so fewer than 100 shows b and c were
        // cut short.
        assertTrue(received.size() < 100);
    }

    @Test
    void reportsSequenceState() throws Exception {
        // -1 means the name has never been started.
        assertEquals(-1, sender.isJavaMidiRunning("status"));
        sender.sendJavaMidiSequence("status", notes(100), every(20, 100));
        assertEquals(1, sender.isJavaMidiRunning("status"));
        waitUntil(() -> received.size() >= 1);
        sender.getJavaMidiStatus();
        // (?m) lets ^ and $ match at every line, so some line must be exactly the name and an
        // upper-case state.
        assertTrue(Pattern.compile("(?m)^status: [A-Z_]+$").matcher(out.toString()).find());
        waitUntil(() -> out.toString().contains("MIDI sequence 'status' sent "));
        sender.stopJavaMidiSequence("status");
        waitUntil(() -> sender.isJavaMidiRunning("status") == 0);
    }

    @Test
    void closeClosesBothDirections() {
        sender.close();
        assertFalse(sender.isInputEnabled() || sender.isOutputEnabled());
        assertFalse(NetworkSessionProvider.DEVICE.isOpen());
        out.reset();
        sender.close();
        // A second close reports both directions as not enabled instead of failing.
        assertTrue(out.toString().contains("MIDI input device transmitter was not enabled."));
        assertTrue(out.toString().contains("MIDI output device receiver was not enabled."));
    }

    // The rules and error paths the jobs rest on

    @Test
    void unknownNameLeavesBothDirectionsDisabledAndSendsNothing() throws Exception {
        MidiSender none = new MidiSender("No such device");
        assertFalse(none.isInputEnabled() || none.isOutputEnabled());
        none.sendJavaMidi(new int[] {0x90, 60, 100});
        none.sendJavaMidiSequence("none", notes(1), every(0, 1));
        // With no device open, the sequence still ends in state 0 while delivering nothing.
        waitUntil(() -> none.isJavaMidiRunning("none") == 0);
        MidiSender listOnly = new MidiSender();
        assertFalse(listOnly.isInputEnabled() || listOnly.isOutputEnabled());
        assertEquals(List.of(), received);
    }

    @Test
    void sendsSysexAndRealTimeByteForByteAndNothingForInvalidData() {
        sender.sendJavaMidi(new int[] {0xF0, 0x7E, 0x7F, 0xF7});
        sender.sendJavaMidi(new int[] {0xF8});
        // 200 is above 127, so it is not a valid data byte and this message is not sent.
        sender.sendJavaMidi(new int[] {0x90, 200, 100});
        assertEquals(List.of("F0 7E 7F F7", "F8"), received);
    }

    @Test
    void refusesReservedNameShortRowAndTimingCountMismatch() throws Exception {
        // "all" is reserved for stopping every sequence, so it is refused and never registered.
        sender.sendJavaMidiSequence("all", notes(1), every(0, 1));
        assertEquals(-1, sender.isJavaMidiRunning("all"));
        sender.sendJavaMidiSequence("short", new byte[][] {{(byte) 0x90, 60}}, every(0, 1));
        sender.sendJavaMidiSequence("mismatch", notes(2), every(0, 1));
        // "short" may end as 0 or -1, but "mismatch" must have been registered and reached 0.
        waitUntil(() -> sender.isJavaMidiRunning("short") != 1 && sender.isJavaMidiRunning("mismatch") == 0);
        assertEquals(List.of(), received);
    }

    @Test
    void refusesNameAlreadyRunningAlsoAfterEarlierSequencesFinished() throws Exception {
        sender.sendJavaMidiSequence("a", notes(1), every(0, 1));
        sender.sendJavaMidiSequence("x", notes(1), every(0, 1));
        waitUntil(() -> sender.isJavaMidiRunning("a") != 1 && sender.isJavaMidiRunning("x") == 0);
        // Reusing "x" after it finished is accepted; only the next start, while it runs, is
        // refused.
        sender.sendJavaMidiSequence("x", notes(100), every(50, 100));
        out.reset();
        sender.sendJavaMidiSequence("x", notes(100), every(50, 100));
        assertTrue(out.toString().contains("A midi sequence with this name is already running"));
        waitUntil(() -> received.size() >= 3);
        sender.stopJavaMidiSequence("x");
        waitUntil(() -> sender.isJavaMidiRunning("x") == 0);
    }

    /**
     * Row i is note-on 0x90, note i, velocity 100, so each row is distinct in the received list.
     */
    private static byte[][] notes(int count) {
        byte[][] data = new byte[count][];
        for (int i = 0; i < count; i++) {
            data[i] = new byte[] {(byte) 0x90, (byte) i, 100};
        }
        return data;
    }

    /**
     * timing[i] is ms times i, for example every(50, 3) gives 0, 50, 100.
     */
    private static long[] every(long ms, int count) {
        long[] timing = new long[count];
        for (int i = 0; i < count; i++) {
            timing[i] = ms * i;
        }
        return timing;
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // 20 seconds in nanoseconds; the assert fails the test once it passes.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out waiting");
            Thread.sleep(5);
        }
    }
}
