/*
 * Empty abstract subtype of the library's StringCallback; it adds no members.
 */
package com.dravibex.iwop.net;

import com.generallibrary.okhttp.callback.StringCallback;

public abstract class SyncCallback extends StringCallback {
}
