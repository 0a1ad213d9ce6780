/*
 * Error with a user-facing message, thrown when sending is refused.
 */
package ph.elrorio.app.gateway

class GatewayError(message: String) : Exception(message)
