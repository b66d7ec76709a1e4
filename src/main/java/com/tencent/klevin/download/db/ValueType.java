/*
 * Tells TaskFieldUpdater how to store a column's value: int, string or long.
 */
package com.tencent.klevin.download.db;

public enum ValueType {
    INT, STRING, LONG
}
