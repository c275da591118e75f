package app.asm;

/**
 * Authenticator2 under the name the client and the handlers use; AuthenticatorHandler implements
 * it.
 */
public interface FidoAuthenticator extends Authenticator2 {
}
