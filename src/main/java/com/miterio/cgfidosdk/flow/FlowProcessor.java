/*
 * process runs the stored Step with the app's answer on the caller's thread, and runs it again on
 * every further call.
 */
package com.miterio.cgfidosdk.flow;

/**
 * Handed to the app when a flow waits for its answer; the flow goes on when the app calls process.
 */
public class FlowProcessor<T> {
    public interface Step<T> {
        void run(T value);
    }

    private final Step<T> step;

    public FlowProcessor(Step<T> step) {
        this.step = step;
    }

    public void process(T value) {
        step.run(value);
    }
}
