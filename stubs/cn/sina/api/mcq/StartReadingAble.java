/*
 * Stand-in for the MCQ consumer library's StartReadingAble, which no registry serves:
 * only what the weibus processors call.
 */
package cn.sina.api.mcq;

public interface StartReadingAble {
    void startReading();
}
