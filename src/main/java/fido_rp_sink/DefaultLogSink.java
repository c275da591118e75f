/*
 * Default LogSink implementation that adds no members of its own.
 */
package fido_rp_sink;

public class DefaultLogSink implements LogSink {
}
