package fido_rp_sink;

/**
 * Where a LoggerAdapter's lines go; adapters sharing one sink write one at a time.
 */
public interface LogSink {
}
