package com.velrotor.reader.thread;

/**
 * A runnable that can be terminated
 */
public interface RunnableWithTerminate extends Runnable {

    /**
     * Method that stops the running task
     */
    public void terminate();
}
