// Stand-in for Yandex Metrica's IReporter (not served here): a reporter under one API key.
package com.yandex.metrica;

import java.util.Map;

public interface IReporter {
    void setUserProfileID(String id);

    void reportEvent(String event);

    void reportEvent(String event, Map<String, Object> params);
}
