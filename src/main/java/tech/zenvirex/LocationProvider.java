/*
 * Declares one source of a location string that is never null.
 */
package tech.zenvirex;

import androidx.annotation.NonNull;

public interface LocationProvider {
    @NonNull
    String getLocation();
}
