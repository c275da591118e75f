/*
 * Static slot holding the scan session that result pages read, shared by all of them.
 */
package recognition.internal.support.core;

import sdk.recognition.internal.scan.camera.ScanSession;

/**
 * The result pages' session: state is the camera page's session that delivered the result
 * (EngineManager.deliverResult sets it).
 */
public class SdkCore {
    public static ScanSession state;
}
