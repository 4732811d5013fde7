/*
 * A plain holder with public fields and no logic; all three start as null or false.
 */
package com.privolor.fan.iminicams.model;

/**
 * A record on the camera's SD card: its file name, the local path a download goes to, and
 * whether that local copy exists.
 */
public class RecordItem {
    public String name;
    public String path;
    public boolean exists;
}
