/*
 * Single-method callback through which ApiRequest hands replies, errors and completion to callers.
 */
package com.calmera.study.ai.net;

@FunctionalInterface
public interface OnCall<T> {
    void invoke(T t);
}
