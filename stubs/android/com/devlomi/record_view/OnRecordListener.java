// Stand-in (stubs/android) for the com.devlomi.record_view library, which no registry serves; see the README.
package com.devlomi.record_view;

/**
 * Stand-in for the record_view library's listener: the phases of one hold-to-record press.
 */
public interface OnRecordListener {
    void onStart();

    void onCancel();

    void onFinish(long recordTime);

    void onLessThanSecond();
}
