// Replacement for Yandex MapKit's com.yandex.runtime.Error (MapKit is not served): an error the
// offline cache manager reports. The project reads nothing from it.
package com.yandex.runtime;

public interface Error {
}
