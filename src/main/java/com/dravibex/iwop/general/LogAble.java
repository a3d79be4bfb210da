/*
 * Types that hand out a LogCreator.LogHolder for optional extra tags.
 */
package com.dravibex.iwop.general;

import com.dravibex.iwop.handler.LogCreator;

public interface LogAble {
    LogCreator.LogHolder LogGo(String... extTag);
}
