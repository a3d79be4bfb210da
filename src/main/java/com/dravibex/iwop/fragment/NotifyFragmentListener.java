package com.dravibex.iwop.fragment;

/**
 * Host of MainNotifyGroupFragment. The fragment keeps a host that implements it; no callback is
 * defined yet.
 */
public interface NotifyFragmentListener {
}
