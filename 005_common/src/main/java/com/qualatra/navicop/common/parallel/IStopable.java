/*
 * Lets a caller request a stop and the target poll that request.
 */
package com.qualatra.navicop.common.parallel;

public interface IStopable {
    void stop();

    boolean wantStop();
}
