package ru.torteza.app;

import javax.swing.JFrame;

public class FrameStore {

    /**
     * A single shared frame; it is null until setFrame is called.
     */
    private static JFrame frame;

    public static JFrame getFrame() {
        return frame;
    }

    public static void setFrame(JFrame frame) {
        FrameStore.frame = frame;
    }
}
