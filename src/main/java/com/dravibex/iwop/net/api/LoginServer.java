/*
 * Declares no endpoints, so a Retrofit service made from it exposes nothing to call.
 */
package com.dravibex.iwop.net.api;

public interface LoginServer {
}
