/**
 * Example of the MidiSender calls: one note, then a named sequence that is stopped by name.
 */
public class Example {

    public static void main(String[] args) throws InterruptedException {
        MidiSender sender = new MidiSender("Network - Session 1");

        // Note on and note off of middle C on channel 1
        sender.sendJavaMidi(new int[] {0x90, 60, 100});
        sender.sendJavaMidi(new int[] {0x80, 60, 0});

        // Six notes, each row sent at its time in ms from the start
        byte[][] notes = new byte[6][];
        long[] timing = new long[6];
        for (int i = 0; i < notes.length; i++) {
            notes[i] = new byte[] {(byte) 0x90, (byte) (60 + 2 * i), 100};
            timing[i] = 300 * i;
        }
        sender.setVerbosityLevel(true);
        sender.sendJavaMidiSequence("scale", notes, timing);

        Thread.sleep(400);
        sender.getJavaMidiStatus();
        Thread.sleep(400);
        sender.stopJavaMidiSequence("scale");
        while (sender.isJavaMidiRunning("scale") == 1) {
            Thread.sleep(10);
        }
        System.out.println("isJavaMidiRunning(\"scale\"): " + sender.isJavaMidiRunning("scale"));
        sender.close();
    }
}
