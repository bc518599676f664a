package com.app.ehang.copter.utils.file;

/**
 * The flight screens' debug log. Nothing is written to it yet.
 */
public class DebugLogger {
}
