/*
 * Abstraction over an object whose getSource returns a ResultTask.
 */
package app.parcel;

import tasks.ResultTask;

public interface ServiceSource {
    ResultTask getSource();
}
