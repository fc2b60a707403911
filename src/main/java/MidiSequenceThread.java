/*
 * Carries one sequence's name, messages and timing into a worker thread. Its run passes them to
 * MidiSender.sendJavaMidiSequenceLoop and logs any exception at SEVERE, so the exception does not
 * escape the thread.
 */
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the MIDI sequence in a separate thread
 */
class MidiSequenceThread implements Runnable {

    byte[][] data;
    long[] timing;
    String threadName;
    MidiSender midiSender;

    public MidiSequenceThread() {
    }

    public MidiSequenceThread(String name, MidiSender sender, byte[][] messageData, long[] timingValues) {
        threadName = name;
        data = messageData;
        timing = timingValues;
        midiSender = sender;
    }

    @Override
    public void run() {
        // Prints the thread's name, priority and group when the sequence begins.
        System.out.println(Thread.currentThread());
        try {
            midiSender.sendJavaMidiSequenceLoop(threadName, data, timing);
        } catch (Exception ex) {
            Logger.getLogger(MidiSequenceThread.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
