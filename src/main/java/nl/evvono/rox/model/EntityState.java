/*
 * Source-only int annotation that restricts values to three states for lint: 0 is unstarted, 1 is
 * in progress and 2 is completed.
 */
package nl.evvono.rox.model;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({EntityState.UNSTARTED, EntityState.IN_PROGRESS, EntityState.COMPLETED})
@Retention(RetentionPolicy.SOURCE)
public @interface EntityState {
    int UNSTARTED = 0;
    int IN_PROGRESS = 1;
    int COMPLETED = 2;
}
