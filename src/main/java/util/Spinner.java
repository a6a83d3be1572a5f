/*
 * Background thread that animates a rotating character after a status text in ImageJ's status bar
 * until close() is called. The constructor starts the thread at once; run() waits speed
 * milliseconds between frames and writes "Done." on exit.
 */
package util;

import ij.IJ;

public class Spinner implements Runnable {
    private String text;
    Thread thread;
    boolean done = false;
    int spinnerPosition = 0;
    int speed;
    
    public Spinner(String text, int speed) {
        this.text = text;
        this.speed = speed;
        thread = new Thread(this, "Spinner");
        thread.start();
    }
    
    public void setText(String text) {
        this.text = text;
    }
    
    @Override
    public void run()   {
        synchronized (this) {
            while (!(done)) {
                try {wait(speed);}
                catch (InterruptedException e) {}
                IJ.showStatus(text + " " + getSpinner());
            }
            IJ.showStatus("Done.");
        }
    }
    
    public void close() {
        // Setting done before notify lets the woken wait end the loop without waiting out the full
        // interval.
        done = true;
        synchronized(this) {
            notify();
        }
    }
    
    private String getSpinner() {
        switch(spinnerPosition){
            case 0:
                spinnerPosition = 1;
                return "\\";
            case 1:
                spinnerPosition = 2;
                return "|";
            case 2:
                spinnerPosition = 3;
                return "/";
            case 3:
                spinnerPosition = 0;
                return "-";
            default:
                return "";
        }
    }
}
